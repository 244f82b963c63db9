/*
 * A content-type function that ignores its argument and gives null for every item.
 */
package io.cyvavio.android.ui.flow

private object RunJobNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
