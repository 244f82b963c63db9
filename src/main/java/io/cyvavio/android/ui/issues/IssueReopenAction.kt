package io.cyvavio.android.ui.issues

class IssueReopenAction(
    private val viewModel: IssueViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.reopen()
    }
}
