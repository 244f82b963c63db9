/*
 * No-argument callback that asks the held view model to reopen.
 */
package io.cyvavio.android.ui.issues

class IssueReopenAction(
    private val viewModel: IssueViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.reopen()
    }
}
