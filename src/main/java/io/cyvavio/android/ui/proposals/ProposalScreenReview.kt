package io.cyvavio.android.ui.proposals

private class ProposalScreenReview : Function2<String, String, Unit> {
  constructor(viewModel: ProposalViewModel) {
    this.viewModel = viewModel
  }

  private val viewModel: ProposalViewModel

  public override fun invoke(repoId: String, proposalId: String) {
    viewModel.review(repoId, proposalId)
  }
}
