/*
 * Zero-argument callback that reloads the flow monitor by calling its refresh.
 */
package io.cyvavio.android.ui.flow

private class FlowMonitorRefreshAction(
  private val vm: FlowMonitorViewModel,
) : () -> Unit {
  override fun invoke() {
    vm.refresh()
  }
}
