/*
 * Click handler that marks the notification read through the view model, then opens its URL only
 * when that URL is not blank.
 */
package io.cyvavio.android.ui.inbox

import io.cyvavio.android.api.Notification

internal class MarkReadAndOpen(val vm: InboxViewModel, val n: Notification, val onOpen: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        vm.markRead(n)
        if (n.url.isNotBlank()) onOpen(n.url)
    }
}
