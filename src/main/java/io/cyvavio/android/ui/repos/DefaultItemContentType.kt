package io.cyvavio.android.ui.repos

/**
 * Gives every item the same content type, null, whatever the item is.
 */
internal object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
