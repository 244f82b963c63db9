package io.cyvavio.android.ui.code

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeFunction(
    private val contentType: (item:Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
