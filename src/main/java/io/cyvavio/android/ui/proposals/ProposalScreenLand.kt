/*
 * A zero-argument callback that forwards each call to the view model's land.
 */
package io.cyvavio.android.ui.proposals

private class ProposalScreenLand(private val viewModel: ProposalViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.land()
  }
}
