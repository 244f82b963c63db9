package io.cyvavio.android.ui.inbox

private class InboxScreenRefresh(val receiver: InboxViewModel) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
