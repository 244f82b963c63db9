/*
 * Content-type function that ignores its item and always returns null.
 */
package io.cyvavio.android.ui.issues

internal object IssueItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
