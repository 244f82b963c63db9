package io.cyvavio.android.ui.inbox

private class InboxScreenMarkAllRead(val receiver: InboxViewModel) : () -> Unit {
    override fun invoke() = receiver.markAllRead()
}
