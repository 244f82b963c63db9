/*
 * Shows one repository as a screen with a tab row that switches between five lists, each fed by
 * its own view model. The chosen tab and whether the clone dialog is open are both saved with
 * rememberSaveable, so they survive recreation. The owner's Sky is loaded in the background when a
 * loader is given, and becomes a banner above the tabs only if it has events. All navigation is
 * passed up through the callbacks.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.ui.backdrop.Backdrop
import io.cyvavio.android.ui.backdrop.skyScene
import io.cyvavio.android.ui.code.CodeBrowser
import io.cyvavio.android.ui.code.CodeViewModel
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.Glyph
import io.cyvavio.android.ui.common.LineIcon
import io.cyvavio.android.ui.flow.RunList
import io.cyvavio.android.ui.flow.RunsViewModel
import io.cyvavio.android.ui.issues.IssueList
import io.cyvavio.android.ui.issues.IssuesViewModel
import io.cyvavio.android.ui.proposals.ProposalList
import io.cyvavio.android.ui.proposals.ProposalsViewModel
import io.cyvavio.android.ui.releases.ReleaseList
import io.cyvavio.android.ui.releases.ReleasesViewModel

/** The repository hub — Code, Issues, Proposals, Runs and Releases behind one tab row, below an optional Sky backdrop. */
@Composable
fun RepositoryScreen(
    code: CodeViewModel,
    issues: IssuesViewModel,
    proposals: ProposalsViewModel,
    runs: RunsViewModel,
    releases: ReleasesViewModel,
    onBack: (() -> Unit)?,
    onOpenProposal: (Proposal) -> Unit,
    onOpenFile: (path: String, ref: String) -> Unit,
    onOpenHistory: (path: String) -> Unit,
    onOpenIssue: (Long) -> Unit,
    onNewIssue: () -> Unit,
    onOpenRun: (Long) -> Unit,
    onOpenOwner: (() -> Unit)? = null,
    initialTab: RepositoryTab = RepositoryTab.Code,
    /** Loads the owner's Sky for the backdrop; null leaves the plain tab row. */
    loadSky: (suspend () -> UserSky?)? = null,
) {
    // The tab is kept as an Int ordinal so it can be saved; initialTab only seeds the first
    // composition, and reordering RepositoryTab makes saved ordinals point at other tabs.
    var tab by rememberSaveable { mutableIntStateOf(initialTab.ordinal) }
    // The dialog itself is shown outside AppScreen at the end of this function, driven only by
    // this flag.
    var showClone by rememberSaveable { mutableStateOf(false) }
    // Title and the owner icon's label read owner and name from the issues view model alone.
    AppScreen(
        title = "${issues.owner}/${issues.name}",
        onBack = onBack,
        actions = {
            // Opens the clone URL dialog.
            IconButton(onClick = { showClone = true }) {
                LineIcon(
                    Glyph.Copy, "Clone URL",
                    Modifier.size(20.dp),
                )
            }
            onOpenOwner?.let { goToOwner ->
                IconButton(onClick = goToOwner) {
                    Icon(Icons.Outlined.AccountCircle, "${issues.owner}'s page")
                }
            }
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            // A Sky with events becomes this repo's backdrop; anything else keeps the tab row alone.
            val sky by produceState<UserSky?>(null, issues.owner, issues.name) { value = loadSky?.invoke() }
            // produceState restarts when owner or name changes and starts at null, so no backdrop
            // shows until loading finishes; with no loader, sky stays null.
            val backdrop = sky?.takeIf { it.events.isNotEmpty() }
            // The backdrop is keyed on the Sky object and has empty content, so it only paints the
            // scene in a fixed 96 dp strip.
            backdrop?.let { skyWithEvents ->
                Backdrop(
                    key = skyWithEvents,
                    make = { still -> skyScene(skyWithEvents, still) },
                    modifier = Modifier.fillMaxWidth().height(96.dp),
                ) {}
            }
            PrimaryScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
                // One Tab per entry in declaration order; a click stores its ordinal, which both
                // highlights it and, through the when below, swaps the content.
                RepositoryTab.entries.forEach { entry ->
                    Tab(
                        selected = tab == entry.ordinal,
                        onClick = { tab = entry.ordinal },
                        text = { Text(entry.label) },
                    )
                }
            }
            // Only the selected tab's content is composed; the when covers every entry, so a new
            // RepositoryTab needs its own branch here.
            when (RepositoryTab.entries[tab]) {
                RepositoryTab.Code -> CodeBrowser(code, onOpenFile, onOpenHistory)
                RepositoryTab.Issues -> IssueList(issues, onOpenIssue, onNewIssue)
                RepositoryTab.Proposals -> ProposalList(proposals, onOpenProposal)
                // Only run.number is passed on, so onOpenRun gets a Long, not the run.
                RepositoryTab.Runs -> RunList(runs, { run -> onOpenRun(run.number) })
                RepositoryTab.Releases -> ReleaseList(releases)
            }
        }
    }
    // The dialog gets code::cloneUrl as a function rather than a URL string; onDismiss clears the
    // flag, which is the only way it closes from here.
    if (showClone) CloneDialog(urlFor = code::cloneUrl, onDismiss = { showClone = false })
}
