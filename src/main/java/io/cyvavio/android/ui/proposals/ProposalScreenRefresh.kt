/*
 * A zero-argument callback that forwards each call to the view model's refresh.
 */
package io.cyvavio.android.ui.proposals

private class ProposalScreenRefresh(private val viewModel: ProposalViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.refresh()
  }
}
