/*
 * Shows the dashboard state through LoadContent as one lazy list: a header, up to four work
 * sections, a repositories heading, the repository cards and a link to all repositories. The view
 * model supplies the state and the refresh; each lifecycle resume passes both the view model and
 * the inbox callback to resumeAndRefresh. Sections go through the section extension, which emits
 * nothing for an empty or missing list, so only sections with work appear. Opening a proposal,
 * issue, repository, project or search is handed to callbacks; the screen does no navigation of
 * its own.
 */
package io.cyvavio.android.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.IssueBrief
import io.cyvavio.android.api.ProposalBrief
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.backdrop.Backdrop
import io.cyvavio.android.ui.backdrop.skyScene
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.AvatarImage
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.RepositoryCard
import io.cyvavio.android.ui.common.relativeTime

/**
 * The person at a glance: who they are over their sky, what waits for them (reviews, proposals
 * ready to land, their own, issues assigned to them) and their repositories by last update.
 */
@Composable
fun DashboardScreen(
    vm: DashboardViewModel,
    onOpenRepository: (Repository) -> Unit,
    onOpenRepositories: () -> Unit,
    onOpenProposal: (ProposalBrief) -> Unit,
    onOpenIssue: (IssueBrief) -> Unit,
    onOpenProjects: () -> Unit,
    onOpenSearch: () -> Unit,
    onRefreshInbox: () -> Unit = {},
) {
    // Collection pauses while the screen's lifecycle is below STARTED, so a backgrounded dashboard
    // does not recompose on updates.
    val state by vm.state.collectAsStateWithLifecycle()
    // Coming back to the app brings the dashboard, and the inbox badge, up to date.
    LifecycleResumeEffect(vm) {
        // LifecycleResumeEffect runs this on every ON_RESUME, including the first one, and
        // restarts if vm changes.
        resumeAndRefresh(vm, onRefreshInbox)
        // Nothing needs undoing on pause, but the effect's API requires this block as its last
        // statement.
        onPauseOrDispose {}
    }
    AppScreen(
        "Dashboard",
        actions = {
            IconButton(onClick = onOpenProjects, content = ComposableSingletonsDashboardScreen.projectsIcon)
            IconButton(onClick = onOpenSearch, content = ComposableSingletonsDashboardScreen.searchIcon)
        },
    ) {
        // A Failed state offers the view model's refresh as Try again, which reloads the whole
        // dashboard.
        LoadContent(state, onRetry = vm::refresh) { dashboard ->
            LazyColumn(Modifier.fillMaxSize()) {
                item { Header(dashboard) }
                // proposals may be null; orEmpty below turns null into an empty list, so a missing
                // group and an empty one both hide their section.
                val proposals = dashboard.proposals
                // The three proposal sections share ProposalRow, so a proposal in more than one
                // group shows the same row in each.
                section("Awaiting your review", proposals?.review.orEmpty()) { ProposalRow(it, onOpenProposal) }
                section("Ready to land", proposals?.landable.orEmpty()) { ProposalRow(it, onOpenProposal) }
                section("Your proposals", proposals?.authored.orEmpty()) { ProposalRow(it, onOpenProposal) }
                // Issue rows show "repository#number · updated …", the same pattern as proposals
                // but without an author.
                section("Assigned to you", dashboard.assigned.orEmpty()) { issue ->
                    ListItem(
                        headlineContent = { Text(issue.title) },
                        supportingContent = { Text("${issue.repository}#${issue.number} · updated ${relativeTime(issue.updatedMs)}") },
                        leadingContent = ComposableSingletonsDashboardScreen.openStatusIcon,
                        modifier = Modifier.clickable { onOpenIssue(issue) },
                    )
                }
                item {
                    // With recentAreYours true and repositoryCount 7 the heading reads "Your
                    // repositories · 7"; otherwise it is a plain "Repositories" with no count.
                    Heading(if (dashboard.recentAreYours) "Your repositories · ${dashboard.repositoryCount}" else "Repositories")
                }
                // Keying by slug keeps each card's state when the order changes; LazyColumn
                // rejects duplicate keys, so slugs in recent must be unique.
                items(dashboard.recent, key = { it.slug }) { repository ->
                    RepositoryCard(repository, onClick = { onOpenRepository(repository) })
                }
                // The list of repositories shown here is only the recent ones; this button leads
                // to the full list.
                item {
                    TextButton(
                        onClick = onOpenRepositories,
                        modifier = Modifier.padding(horizontal = 8.dp),
                        content = ComposableSingletonsDashboardScreen.allRepositoriesLabel,
                    )
                }
            }
        }
    }
}

/** The greeting and the person's avatar, over their sky when they have one. */
@Composable
private fun Header(dashboard: Dashboard) {
    // The fixed 112dp height gives the backdrop a set band to fill; the header does not grow with
    // its text.
    Box(Modifier.fillMaxWidth().height(112.dp)) {
        // Without a sky, only the avatar and names are drawn, on the list's plain background.
        dashboard.sky?.let { sky ->
            Backdrop(key = sky, make = { still -> skyScene(sky, still) }, modifier = Modifier.fillMaxSize()) {}
        }
        Row(
            Modifier.align(Alignment.CenterStart).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The username is passed along with the avatar, so AvatarImage has the person's name
            // as well as the picture.
            AvatarImage(dashboard.avatar, dashboard.username, size = 56.dp)
            Column {
                Text(dashboard.greeting, style = MaterialTheme.typography.titleLarge)
                Text("@${dashboard.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A heading and [rows], or nothing when there are none. */
private fun <T> LazyListScope.section(title: String, rows: List<T>, row: @Composable (T) -> Unit) {
    // Returning before any item is added means an empty section leaves no orphan heading.
    if (rows.isEmpty()) return
    item { Heading(title) }
    // These items have no key, so Compose tracks them by position within the section.
    items(rows) { row(it) }
}

@Composable
private fun Heading(title: String) {
    // The extra 20dp top padding separates each section from the rows of the one above it.
    Text(
        title,
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun ProposalRow(proposal: ProposalBrief, onOpen: (ProposalBrief) -> Unit) {
    // The supporting line reads like "repository#number · author · updated <relative time>", with
    // the repository text as the brief gives it.
    ListItem(
        headlineContent = { Text(proposal.title) },
        supportingContent = {
            Text("${proposal.repository}#${proposal.number} · ${proposal.author} · updated ${relativeTime(proposal.updatedMs)}")
        },
        modifier = Modifier.clickable { onOpen(proposal) },
    )
}
