/*
 * No-argument callback object that forwards each call to the view model's markAllRead.
 */
package io.cyvavio.android.ui.inbox

private class InboxScreenMarkAllRead(val vm: InboxViewModel) : () -> Unit {
    override fun invoke() = vm.markAllRead()
}
