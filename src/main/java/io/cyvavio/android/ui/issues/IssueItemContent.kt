/*
 * Renders one lazy-list item: the issue at the given index as an IssueRow, whose click passes that
 * issue's number to onOpenIssue, then a divider.
 */
package io.cyvavio.android.ui.issues

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import io.cyvavio.android.api.Issue

internal class IssueItemContent(
    private val items: List<Issue>,
    private val onOpenIssue: (Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val issue = items[index]
        IssueRow(issue = issue, onClick = { onOpenIssue(issue.number) })
        HorizontalDivider()
    }
}
