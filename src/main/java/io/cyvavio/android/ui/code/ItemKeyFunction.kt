package io.cyvavio.android.ui.code

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyFunction(
    private val key: (item:Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be a valid position in items.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
