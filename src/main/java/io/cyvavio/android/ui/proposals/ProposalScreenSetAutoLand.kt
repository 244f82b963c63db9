package io.cyvavio.android.ui.proposals

private class ProposalScreenSetAutoLand : Function1<Boolean, Unit> {
  constructor(viewModel: ProposalViewModel) {
    this.viewModel = viewModel
  }

  private val viewModel: ProposalViewModel

  public override fun invoke(enabled: Boolean) {
    viewModel.setAutoLand(enabled)
  }
}
