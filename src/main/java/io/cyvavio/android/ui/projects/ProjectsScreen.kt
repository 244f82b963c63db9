/*
 * Renders two Compose screens: a list of project boards and a single board's columns of cards.
 * Both collect a view model's state flow with lifecycle awareness and pass it through LoadContent,
 * which calls the view model's reload on retry and hands the loaded data to the content lambda. On
 * a board, a tab row and a horizontal pager share one PagerState, so tapping a tab scrolls the
 * pager and swiping moves the tab highlight. Each card can be long-pressed to pick another column
 * by name, and that choice goes to the board view model's move method.
 */
package io.cyvavio.android.ui.projects

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ViewKanban
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.Project
import io.cyvavio.android.api.ProjectCard
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.theme.LocalStatusColors
import kotlinx.coroutines.launch

/** Lists the project boards; tapping one opens it. */
@Composable
fun ProjectsScreen(vm: ProjectsViewModel, onOpen: (Project) -> Unit) {
    // Collecting with lifecycle awareness stops reading the flow while the screen is not at least
    // started, so hidden screens do no work.
    val state by vm.state.collectAsStateWithLifecycle()
    AppScreen("Projects") {
        LoadContent(state, onRetry = {
            vm.reload()
        }) { projects ->
            if (projects.isEmpty()) {
                EmptyState(
                    Icons.Outlined.ViewKanban, "No boards yet",
                    "Project boards you and your organisations keep show here.",
                )
            } else {
                LazyColumn {
                    // LazyColumn keys must be unique, so two projects with the same owner and
                    // number in one list would make the list throw.
                    items(projects, key = { "${it.owner}/${it.number}" }) { project ->
                        ListRow(
                            icon = Icons.Outlined.ViewKanban,
                            title = project.title,
                            subtitle = "${project.owner} · #${project.number}",
                            onClick = { onOpen(project) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One board: a column per pager page, cards grouped underneath.
 */
@Composable
fun BoardScreen(
    vm: BoardViewModel,
    canWrite: Boolean,
    onBack: () -> Unit,
    onOpenCard: (ProjectCard) -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Until the state is Ready, for example while loading or after a failure, the bar shows the
    // generic "Board" title instead.
    val title = (state as? Load.Ready)?.value?.project?.title ?: "Board"
    AppScreen(title, subtitle = "${vm.owner} · #${vm.number}", onBack = onBack) {
        LoadContent(state, onRetry = {
            vm.reload()
        }) { board ->
            val pager = rememberPagerState(pageCount = { board.columns.size })
            // This scope is bound to the composition, so a tab's scroll animation is cancelled if
            // the board leaves the screen.
            val scope = rememberCoroutineScope()
            Column(Modifier.fillMaxSize()) {
                // With no columns there is nothing to label, so the tab row is skipped and the
                // pager has zero pages.
                if (board.columns.isNotEmpty()) {
                    // Clamping keeps the selected index inside the tabs: with the pager on page 2
                    // and only two columns left, the index becomes 1.
                    PrimaryScrollableTabRow(selectedTabIndex = pager.currentPage.coerceAtMost(board.columns.size - 1)) {
                        board.columns.forEachIndexed { index, column ->
                            Tab(
                                selected = pager.currentPage == index,
                                onClick = { scope.launch { pager.animateScrollToPage(index) } },
                                text = { Text("${column.name} ${column.cards.size}") },
                            )
                        }
                    }
                }
                // The view model's error is shown above the pager and does not replace the loaded
                // board.
                error?.let { Text(it, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error) }
                HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                    val column = board.columns[page]
                    if (column.cards.isEmpty()) {
                        EmptyState(Icons.Outlined.ViewKanban, "Nothing in ${column.name}",
                            "Cards moved here show up here.")
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Card ids act as list keys and must be unique within a column.
                            items(column.cards, key = { it.id }) { card ->
                                CardView(
                                    card = card,
                                    columns = board.columns.filter { it != column }.map { it.name },
                                    canWrite = canWrite && board.project.canWrite,
                                    onOpen = { onOpenCard(card) },
                                    onMove = { target -> vm.move(card, target) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one card as a panel showing its reference and state, title, labels and assignees. Cards of
 * kind "note" ignore taps, and all other cards call onOpen. A long press opens the move menu only
 * when writing is allowed and at least one target column exists. The menu lists each name in
 * columns and passes the chosen name to onMove.
 */
@Composable
private fun CardView(
    card: ProjectCard,
    columns: List<String>,
    canWrite: Boolean,
    onOpen: () -> Unit,
    onMove: (String) -> Unit,
) {
    // Local flag for the move menu, which is anchored to the card by the shared Box.
    var menu by remember { mutableStateOf(false) }
    val status = LocalStatusColors.current
    Box {
        Panel(Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .combinedClickable(
                onClick = { if (card.kind != "note") onOpen() },
                onLongClick = { if (canWrite && columns.isNotEmpty()) menu = true },
            )
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (card.reference.isNotEmpty()) {
                    Text(
                        "${card.reference} · ${card.state}",
                        style = MaterialTheme.typography.labelSmall,
                        color = when (card.state) {
                            "open" -> status.ok
                            "closed", "landed" -> status.warn
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
                Text(card.title, style = MaterialTheme.typography.bodyMedium)
                if (card.labels.isNotEmpty() || card.assignees.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The chips have an empty onClick, so they only display labels and do
                        // nothing when tapped.
                        card.labels.forEach { label ->
                            SuggestionChip(onClick = {}, label = { Text(label, style = MaterialTheme.typography.labelSmall) })
                        }
                        card.assignees.forEach { user ->
                            Text("@$user", modifier = Modifier.padding(4.dp),
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            columns.forEach { name ->
                DropdownMenuItem(
                    text = { Text("Move to $name") },
                    onClick = {
                        menu = false
                        onMove(name)
                    },
                )
            }
        }
    }
}
