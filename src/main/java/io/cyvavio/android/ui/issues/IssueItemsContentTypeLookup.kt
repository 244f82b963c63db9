/*
 * Turns a per-issue content-type function into an index lookup over items.
 */
package io.cyvavio.android.ui.issues

import io.cyvavio.android.api.Issue

internal class IssueItemsContentTypeLookup(
    private val contentType: (Issue) -> Any?,
    private val items: List<Issue>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
