package io.cyvavio.android.ui.issues

object LabelNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
