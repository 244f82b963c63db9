/*
 * Wraps a per-item key function into an index-based lookup; an out-of-range index throws.
 */
package io.cyvavio.android.ui.repos

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
