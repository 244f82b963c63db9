package io.cyvavio.android.ui.flow

private class FlowMonitorRefreshAction(
  private val receiver: FlowMonitorViewModel,
) : () -> Unit {
  override fun invoke() {
    receiver.refresh()
  }
}
