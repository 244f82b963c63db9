package io.cyvavio.android.ui.issues

object IssueNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
