/*
 * Adapts a per-notification content-type function to list indexes by applying it to items[index].
 */
package io.cyvavio.android.ui.inbox

import io.cyvavio.android.api.Notification

private class ItemsContentType(
    private val contentType: (item: Notification) -> Any?,
    private val items: List<Notification>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
