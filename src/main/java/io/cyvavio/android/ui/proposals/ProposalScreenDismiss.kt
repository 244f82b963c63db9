/*
 * A zero-argument callback that forwards each call to the view model's dismiss.
 */
package io.cyvavio.android.ui.proposals

private class ProposalScreenDismiss(private val viewModel: ProposalViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.dismiss()
  }
}
