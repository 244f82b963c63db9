/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package io.cyvavio.android.ui.issues

class IssueItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
