package io.cyvavio.android.ui.proposals

private class ProposalScreenDismiss : Function0<Unit> {
  constructor(viewModel: ProposalViewModel) {
    this.viewModel = viewModel
  }

  private val viewModel: ProposalViewModel

  public override fun invoke() {
    viewModel.dismiss()
  }
}
