/*
 * No-argument callback object that forwards each call to the view model's refresh.
 */
package io.cyvavio.android.ui.inbox

private class InboxScreenRefresh(val vm: InboxViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
