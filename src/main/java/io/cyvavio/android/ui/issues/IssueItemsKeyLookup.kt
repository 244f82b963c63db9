/*
 * Maps a list index to the key that the key function gives for the issue there.
 */
package io.cyvavio.android.ui.issues

import io.cyvavio.android.api.Issue

internal class IssueItemsKeyLookup(
    private val key: (Issue) -> Any?,
    private val items: List<Issue>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
