/*
 * No-argument callback that asks the held view model to refresh.
 */
package io.cyvavio.android.ui.issues

class IssueRefreshAction(
    private val viewModel: IssueViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
