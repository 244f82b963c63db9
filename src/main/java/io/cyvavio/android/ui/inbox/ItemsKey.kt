/*
 * Adapts a per-notification key function to list indexes by applying it to items[index].
 */
package io.cyvavio.android.ui.inbox

import io.cyvavio.android.api.Notification

private class ItemsKey(
    private val key: (item: Notification) -> Any,
    private val items: List<Notification>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
