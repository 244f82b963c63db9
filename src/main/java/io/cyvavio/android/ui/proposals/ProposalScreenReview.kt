/*
 * A two-string callback that passes verdict and then body to the view model's review.
 */
package io.cyvavio.android.ui.proposals

private class ProposalScreenReview(private val viewModel: ProposalViewModel) : (String, String) -> Unit {
  override fun invoke(verdict: String, body: String) {
    viewModel.review(verdict, body)
  }
}
