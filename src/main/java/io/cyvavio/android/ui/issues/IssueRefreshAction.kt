package io.cyvavio.android.ui.issues

class IssueRefreshAction(
    private val viewModel: IssueViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
