/*
 * A Boolean callback that passes the flag unchanged to the view model's setAutoLand.
 */
package io.cyvavio.android.ui.proposals

private class ProposalScreenSetAutoLand(private val viewModel: ProposalViewModel) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    viewModel.setAutoLand(enabled)
  }
}
