/*
 * Wraps a per-item content-type function into an index-based lookup over a fixed list.
 */
package io.cyvavio.android.ui.repos

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
