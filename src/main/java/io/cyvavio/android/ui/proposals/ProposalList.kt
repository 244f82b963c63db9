/*
 * Shows the proposals of one repository as a filterable list driven by a view model. The state and
 * filter flows are collected as Compose state, so any new value recomposes the screen. A
 * scrollable row of filter chips calls setFilter, and LoadContent covers loading and failure with
 * a retry that calls refresh. A loaded list becomes either a filter-specific empty message or
 * clickable rows. Each row takes its icon and tint from stateLook and builds its summary,
 * readiness and label lines from the proposal's fields.
 */
package io.cyvavio.android.ui.proposals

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMerge
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.api.ProposalState
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.issues.LabelChip
import io.cyvavio.android.ui.theme.LocalStatusColors

/** The proposals list with its state filter chips. */
@Composable
fun ProposalList(vm: ProposalsViewModel, onOpen: (Proposal) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so the screen stops tracking updates
    // while it is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val filter by vm.filter.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip is drawn per enum entry, in declaration order, and its label is the entry's
            // name, so renaming an entry changes the visible text.
            ProposalState.entries.forEach { s ->
                FilterChip(selected = filter == s, onClick = { vm.setFilter(s) }, label = { Text(s.name) })
            }
        }
        LoadContent(state, onRetry = vm::refresh) { list ->
            if (list.isEmpty()) {
                // The when over filter has to stay exhaustive, so a new ProposalState entry will
                // not compile until it has its own empty-state message here.
                EmptyState(
                    Icons.AutoMirrored.Outlined.CallMerge,
                    when (filter) {
                        ProposalState.Open -> "No open proposals"
                        ProposalState.Landed -> "Nothing landed yet"
                        ProposalState.Closed -> "No closed proposals"
                        ProposalState.All -> "No proposals yet"
                    },
                    "Proposals for ${vm.owner}/${vm.name} show here.",
                )
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by number keeps each row's state attached to its proposal when the
                    // list changes, and Compose throws if two items share the same key.
                    items(list, key = { it.number }) { p ->
                        ProposalRow(p) { onOpen(p) }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

@Composable
fun stateLook(p: Proposal): Pair<ImageVector, Color> {
    val status = LocalStatusColors.current
    // Branches are checked in order, so the state strings win over isDraft: a closed draft gets
    // the Block icon. Any other state, such as an open proposal, falls through to the ok tint.
    return when {
        p.state == "landed" -> Icons.AutoMirrored.Outlined.CallMerge to status.warn
        p.state == "closed" -> Icons.Outlined.Block to status.bad
        p.isDraft -> Icons.Outlined.EditNote to MaterialTheme.colorScheme.onSurfaceVariant
        else -> Icons.AutoMirrored.Outlined.CallMerge to status.ok
    }
}

@Composable
fun ProposalRow(p: Proposal, onClick: () -> Unit) {
    val status = LocalStatusColors.current
    // The tint applies only to the leading icon. The readiness line below picks its own colour.
    val (icon, tint) = stateLook(p)
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Icon(icon, p.state, tint = tint) },
        headlineContent = { Text(p.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Column {
                // A landed record is checked before the state string, so a proposal with landed
                // set always reads "landed … by …" and shows the time and author from that record.
                val verb = when {
                    p.landed != null -> "landed ${relativeTime(p.landed.whenMs)} by ${p.landed.by}"
                    p.state == "closed" -> "closed ${relativeTime(p.updatedMs)}"
                    else -> "by ${p.author} into ${p.target} · ${relativeTime(p.updatedMs)}"
                }
                Text("#${p.number} $verb", maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The readiness sentence for open, non-draft proposals.
                if (p.isOpen && !p.isDraft) {
                    // Landable takes precedence over a pending auto-land. Otherwise the number of
                    // blockers is shown, so three blockers read "3 to settle before landing".
                    val line: Pair<String, Color> = when {
                        p.landable -> "Ready to land" to status.ok
                        p.autoLand != null -> "Lands when its checks pass" to MaterialTheme.colorScheme.primary
                        else -> "${p.blockers.size} to settle before landing" to status.bad
                    }
                    Text(line.first, color = line.second, style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 2.dp))
                }
                // The FlowRow wraps label chips onto extra lines. With no labels it is skipped
                // entirely, so no top padding is added.
                if (p.labels.isNotEmpty()) {
                    FlowRow(
                        Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) { p.labels.forEach { LabelChip(it) } }
                }
            }
        },
    )
}
