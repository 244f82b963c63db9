/*
 * Renders a repository's issue list in Compose. IssueList collects the view model's load state and
 * state filter, then draws a scrollable row of filter chips and an optional "new issue" button.
 * LoadContent decides what shows for the current state, and its content lambda receives the issue
 * list. An empty list shows an EmptyState whose title follows the filter; otherwise a LazyColumn
 * draws one IssueRow per issue. Each row shows LabelChip pills, which turn the label's hex text
 * into a colour with parseColour and pick black or white text for contrast.
 */
package io.cyvavio.android.ui.issues

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.Issue
import io.cyvavio.android.api.IssueState
import io.cyvavio.android.api.Label
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.LocalStatusColors

/**
 * Issue list with a row of state filter chips and an optional
 * "new issue" button above it.
 */
@Composable
fun IssueList(
    model: IssuesViewModel,
    onOpenIssue: (Long) -> Unit,
    onNewIssue: (() -> Unit)?,
) {
    // Reading through `by` makes this composable recompose whenever either flow emits, and
    // collection runs only while the lifecycle is at least STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // The filter drives two things: which chip looks selected and the wording of the empty-state
    // title.
    val filter by model.filter.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        // Horizontal scrolling keeps every chip and the optional button reachable on narrow
        // screens instead of clipping them.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chips appear in the enum's declaration order. A chip is selected when it equals the
            // current filter, so one filter value selects exactly one chip.
            IssueState.entries.forEach { s ->
                FilterChip(
                    selected = filter == s,
                    onClick = { model.setFilter(s) },
                    label = { Text(s.name) },
                )
            }
            // Passing null for onNewIssue hides the button entirely.
            onNewIssue?.let {
                TextButton(onClick = it) {
                    Icon(Icons.Outlined.Add, contentDescription = null)
                    Text("New issue")
                }
            }
        }
        // A retry from LoadContent calls model.refresh.
        LoadContent(state = state, onRetry = model::refresh) { issues ->
            if (issues.isEmpty()) {
                EmptyState(
                    icon = Icons.Outlined.TaskAlt,
                    title = when (filter) {
                        // The `when` has no else branch, so it must cover every IssueState entry;
                        // adding an entry will not compile until it gets a title here.
                        IssueState.Open -> "No open issues"
                        IssueState.Closed -> "No closed issues"
                        IssueState.All -> "No issues yet"
                    },
                    description = "Issues for ${model.owner}/${model.name} show here.",
                )
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by issue number keeps each row's identity across list updates. Keys
                    // must be unique, so two issues with the same number would make LazyColumn
                    // throw.
                    items(issues, key = { it.number }) { issue ->
                        IssueRow(issue = issue, onClick = { onOpenIssue(issue.number) })
                        // A divider is drawn after every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

@Composable
fun IssueRow(issue: Issue, onClick: () -> Unit) {
    // Open issues are tinted with the palette's ok colour and closed ones with its warn colour.
    val palette = LocalStatusColors.current
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        overlineContent = if (issue.pinned) {
            { Text("Pinned") }
        } else null,
        headlineContent = {
            Text(
                issue.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Column {
                val verb = if (issue.isOpen) "opened" else "closed"
                // An open issue shows its creation time. A closed one shows closedMs, or updatedMs
                // when closedMs is null; for example, closedMs = null with updatedMs = 5000 uses
                // 5000.
                val t = if (issue.isOpen) issue.createdMs else (issue.closedMs ?: issue.updatedMs)
                Text(
                    "#${issue.number} $verb ${relativeTime(t)} by ${issue.author}",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The FlowRow is skipped when there are no labels, so no empty 4dp top gap
                // appears.
                if (issue.labels.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // FlowRow wraps labels onto further lines when they don't fit the width.
                        issue.labels.forEach { LabelChip(it) }
                    }
                }
            }
        },
        leadingContent = {
            if (issue.isOpen) {
                Icon(
                    Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = "Open",
                    tint = palette.ok,
                )
            } else {
                Icon(
                    Icons.Outlined.CheckCircle,
                    contentDescription = "Closed",
                    tint = palette.warn,
                )
            }
        },
        trailingContent = if (issue.comments > 0) {
            {
                // This slot is null when comments is 0, so ListItem leaves the trailing area
                // empty.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = "Comments",
                        modifier = Modifier.padding(end = 4.dp),
                    )
                    Text(issue.comments.toString())
                }
            }
        } else null,
    )
}

/**
 * Render a label as a coloured pill. The colour is parsed as a 6-digit
 * hex, with an optional leading `#`; falls back to the material
 * `secondaryContainer` if parsing fails.
 */
@Composable
fun LabelChip(label: Label) {
    // Text is black when the background's luminance is above 0.5, otherwise white.
    val bg = parseColour(label.colour) ?: MaterialTheme.colorScheme.secondaryContainer
    // Pick white-on-dark vs black-on-light based on rough luminance.
    val fg = if (bg.luminance() > 0.5f) ComposeColor.Black else ComposeColor.White
    // Clipping before the background rounds the fill, and padding after the background keeps the
    // space inside the pill.
    Text(
        label.name,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg,
        fontSize = 12.sp,
    )
}

/**
 * Trims whitespace and removes one leading '#', then requires exactly six characters that parse as
 * base-16. For example, " #1a2b3c " becomes "1a2b3c", which gives 0x1A2B3C, and "#abc" returns
 * null.
 */
fun parseColour(s: String): ComposeColor? {
    val cleaned = s.trim().removePrefix("#")
    if (cleaned.length != 6) return null
    val rgb = cleaned.toLongOrNull(16) ?: return null
    // The six digits give only RGB, so OR-ing in 0xFF000000 sets the alpha byte to fully opaque in
    // the 0xAARRGGBB Long form; for example, 0x1A2B3C becomes 0xFF1A2B3C.
    return ComposeColor(0xFF000000L or rgb)
}
