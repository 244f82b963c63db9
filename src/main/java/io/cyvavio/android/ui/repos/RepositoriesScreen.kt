/*
 * Shows the hub's repositories in a list-detail layout, with a searchable, filterable list pane
 * and a detail pane for the chosen repository. RepositoriesScreen picks the pane directive from
 * the window size, keeps the open repository's slug as the scaffold navigator's content key, and
 * pushes a detail destination when a card is tapped. RepositoryList reads load state and query
 * from RepositoriesViewModel and sends each edit, filter choice and retry back to it. The caller's
 * detail content runs under a per-slug ViewModelStoreOwner. A modifier stops the search field from
 * taking focus until it is touched or keyboard input is active.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldDestinationItem
import androidx.compose.material3.adaptive.layout.calculatePaneScaffoldDirective
import androidx.compose.material3.adaptive.navigation.NavigableListDetailPaneScaffold
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.window.core.layout.WindowSizeClass
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.RepositoryCard
import kotlinx.coroutines.launch

/**
 * Repositories as a list-detail split: the list is always the list pane, and an
 * open repository fills the detail pane — side by side on a wide window, alone
 * on a narrow one.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun RepositoriesScreen(
    model: RepositoriesViewModel,
    initialSelection: String? = null,
    onNew: (() -> Unit)? = null,
    detail: @Composable (slug: String, onBack: (() -> Unit)?) -> Unit,
) {
    val adaptive = currentWindowAdaptiveInfo()
    val directive = calculatePaneScaffoldDirective(adaptive)
    // On a window at least medium wide, show two panes even where the default
    // directive would show only one.
    val split = if (adaptive.windowSizeClass
            .isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND) &&
        directive.maxHorizontalPartitions < 2
    ) {
        // Example: a window at least medium wide whose default directive allows one partition gets
        // two, so list and detail sit side by side; a directive that already allows two or more is
        // kept as it is.
        directive.copy(maxHorizontalPartitions = 2)
    } else {
        directive
    }
    // With an initial selection the history is list then detail, so the screen opens on that
    // repository and back returns to the list; without one it holds only the list destination.
    val navigator = rememberListDetailPaneScaffoldNavigator<String>(
        scaffoldDirective = split,
        initialDestinationHistory = listOfNotNull(
            ThreePaneScaffoldDestinationItem(
                ListDetailPaneScaffoldRole.List,
            ),
            initialSelection?.let {
                ThreePaneScaffoldDestinationItem(
                    ListDetailPaneScaffoldRole.Detail,
                    it,
                )
            },
        ),
    )
    // navigateTo and navigateBack are suspending, so the click and back handlers launch them in
    // this scope, which is tied to this composition.
    val scope = rememberCoroutineScope()
    // The slug of the current destination, or null while that destination is the bare list, which
    // carries no content key.
    val selected = navigator.currentDestination?.contentKey
    // True only when the scaffold has folded the list away, as on a narrow window showing the
    // detail pane alone.
    val listHidden = navigator.scaffoldValue[
        ListDetailPaneScaffoldRole.List,
    ] == PaneAdaptedValue.Hidden

    NavigableListDetailPaneScaffold(
        navigator = navigator,
        listPane = {
            AnimatedPane {
                RepositoryList(
                    model = model,
                    selected = selected,
                    onOpen = { repo ->
                        scope.launch {
                            // Pushes a detail destination keyed by the slug; on a one-pane window
                            // this hides the list and sets listHidden.
                            navigator.navigateTo(
                                ListDetailPaneScaffoldRole.Detail,
                                repo.slug,
                            )
                        }
                    },
                    onNew = onNew,
                )
            }
        },
        detailPane = {
            AnimatedPane {
                // Nothing is selected, which happens while the current destination is the keyless
                // list, so the detail pane shows a prompt.
                if (selected == null) {
                    EmptyState(
                        icon = Icons.Outlined.Book,
                        title = "Choose a repository",
                        description = "Its issues show here.",
                    )
                } else {
                    // Back is only claimed when the list pane is folded away; with
                    // both panes on screen there is nothing to go back to.
                    val onBack = if (listHidden) {
                        // Remembered so the same lambda instance is handed to detail across
                        // recompositions until scope or navigator change.
                        remember<() -> Unit>(scope, navigator) {
                            { scope.launch { navigator.navigateBack() } }
                        }
                    } else {
                        null
                    }
                    // Each repository's view models live in a store of its own: opening another
                    // repository shows its own data, not the first one's.
                    val stores = viewModel { RepositoryStores() }
                    // Keyed on the slug, so choosing another repository fetches another owner and
                    // the detail content's view models resolve against it.
                    val owner = remember(stores, selected) { stores.owner(selected) }
                    CompositionLocalProvider(
                        LocalViewModelStoreOwner provides owner,
                    ) { detail(selected, onBack) }
                }
            }
        },
    )
}

/**
 * The hub's repositories with a search field and an owner filter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RepositoryList(
    model: RepositoriesViewModel,
    selected: String?,
    onOpen: (Repository) -> Unit,
    onNew: (() -> Unit)? = null,
) {
    // Both flows are collected only while the lifecycle is at least started, and each new value
    // recomposes the list.
    val load by model.state.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()

    AppScreen(
        title = "Repositories",
        actions = {
            if (onNew != null) {
                IconButton(onClick = onNew) { Icon(Icons.Outlined.Add, contentDescription = "New repository") }
            }
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            // The field shows query.text from the model and sends every edit to setQuery, so the
            // text typed and the filtering stay in step.
            OutlinedTextField(
                value = query.text,
                onValueChange = model::setQuery,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .focusedOnlyWhenTouched(),
                placeholder = { Text("Search by name or description") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
            )
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip is selected only when query.filter equals its value, so the two act as
                // a single choice of Yours or All.
                FilterChip(
                    selected = query.filter == RepoFilter.Yours,
                    onClick = { model.setFilter(RepoFilter.Yours) },
                    label = { Text("Yours") },
                )
                FilterChip(
                    selected = query.filter == RepoFilter.All,
                    onClick = { model.setFilter(RepoFilter.All) },
                    label = { Text("All") },
                )
            }
            // Errors get a retry that calls model.reload; the block receives the loaded
            // repositories and narrows them with model.shown for the current query.
            LoadContent(load, onRetry = model::reload) { repositories ->
                val shown = model.shown(repositories, query)
                // Title depends on the text and description on the filter: the text "  foo " under
                // Yours gives "Nothing matches “foo”", "You own none here yet." and a Show all
                // button that switches the filter to All.
                if (shown.isEmpty()) {
                    EmptyState(
                        icon = Icons.Outlined.Book,
                        title = if (query.text.isBlank()) "No repositories" else "Nothing matches “${query.text.trim()}”",
                        description = if (query.filter == RepoFilter.Yours) "You own none here yet." else "The hub has none you can see.",
                        action = if (query.filter == RepoFilter.Yours) {
                            { TextButton(onClick = { model.setFilter(RepoFilter.All) }) { Text("Show all") } }
                        } else {
                            // Under All there is no wider filter to switch to, so no action is
                            // offered.
                            null
                        },
                    )
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keying by slug keeps each card's identity as filtering adds and removes
                        // rows, and requires slugs in shown to be unique, since a lazy list
                        // rejects duplicate keys.
                        items(shown, key = { it.slug }) { repository ->
                            RepositoryCard(
                                repository = repository,
                                onClick = { onOpen(repository) },
                                selected = repository.slug == selected,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lets the field take focus only after it has been touched, or while input is
 * in keyboard mode.
 */
private fun Modifier.focusedOnlyWhenTouched(): Modifier =
    composed {
        // Remembered per use of the modifier and never set back to false, so once touched the
        // field stays focusable for as long as it stays composed.
        val touched = remember { mutableStateOf(false) }
        // Keyboard mode lets the field take focus through key navigation without a touch.
        val keyboardMode =
            LocalInputModeManager.current.inputMode ==
                InputMode.Keyboard
        // canFocus is read each time focus is requested, so it sees the latest touched flag and
        // input mode.
        this
            .pointerInput(Unit) {
                // The block runs again for each gesture, so every press sets the flag, not only
                // the first.
                awaitEachGesture {
                    // requireUnconsumed = false lets a press count even when the text field's own
                    // handling has already consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    // The flag is set as the press lands, so a focus request made by the same tap
                    // finds canFocus true.
                    touched.value = true
                }
            }
            .focusProperties { canFocus = touched.value || keyboardMode }
    }
