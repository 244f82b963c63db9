package io.cyvavio.android.ui.code

/** Maps every item to null. */
internal object NullContentTypeFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
