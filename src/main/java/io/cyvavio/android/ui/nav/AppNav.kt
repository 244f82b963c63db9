/*
 * Builds the signed-in shell: a Scaffold whose top-level destinations sit in a bottom
 * NavigationBar on narrow windows, or in a NavigationRail beside the host on wide ones. A NavHost
 * maps each typed route to its screen. Each destination gets its view model from viewModel with an
 * initializer, scoped to that back-stack entry, and callbacks that push routes through open, go
 * back through up or switch tabs through top. The InboxViewModel is created above the host, so the
 * Inbox screen, the unread badge and the dashboard's refresh all share one instance. A pending
 * route is opened by an effect after the host is composed, and then onOpened is called.
 */
package io.cyvavio.android.ui.nav

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import androidx.window.core.layout.WindowSizeClass
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.auth.Session
import io.cyvavio.android.auth.SessionManager
import io.cyvavio.android.ui.account.AccountScreen
import io.cyvavio.android.ui.code.ChangeScreen
import io.cyvavio.android.ui.code.CodeViewModel
import io.cyvavio.android.ui.code.FileScreen
import io.cyvavio.android.ui.code.HistoryScreen
import io.cyvavio.android.ui.common.rememberAvatar
import io.cyvavio.android.ui.dashboard.DashboardScreen
import io.cyvavio.android.ui.flow.FlowMonitorScreen
import io.cyvavio.android.ui.flow.JobLogScreen
import io.cyvavio.android.ui.flow.RunScreen
import io.cyvavio.android.ui.flow.RunsViewModel
import io.cyvavio.android.ui.inbox.InboxScreen
import io.cyvavio.android.ui.inbox.InboxViewModel
import io.cyvavio.android.ui.issues.IssueScreen
import io.cyvavio.android.ui.issues.IssuesViewModel
import io.cyvavio.android.ui.issues.NewIssueScreen
import io.cyvavio.android.ui.owners.OwnerScreen
import io.cyvavio.android.ui.projects.BoardScreen
import io.cyvavio.android.ui.projects.ProjectsScreen
import io.cyvavio.android.ui.proposals.ProposalFilesScreen
import io.cyvavio.android.ui.proposals.ProposalScreen
import io.cyvavio.android.ui.proposals.ProposalsViewModel
import io.cyvavio.android.ui.releases.ReleasesViewModel
import io.cyvavio.android.ui.releases.SearchScreen
import io.cyvavio.android.ui.repos.NewRepositoryScreen
import io.cyvavio.android.ui.repos.RepositoriesScreen
import io.cyvavio.android.ui.repos.RepositoryScreen
import kotlinx.coroutines.launch
import uniffi.rust_core.oxygenGreeting

/**
 * The signed-in app: the top-level destinations in a bar (a rail on a wide window) beside the navigation host,
 * which gives every route its screen, view model and callbacks. [pending] (a widget tap's route) is opened once
 * the host is up, then [onOpened] is told.
 */
@Composable
fun AppNav(session: Session, api: HubApi, sessions: SessionManager, pending: Any?, onOpened: () -> Unit) {
    // The controller is remembered, so the back stack survives recomposition of AppNav.
    val nav = rememberNavController()
    // This scope lives as long as AppNav's composition; sign-out launched in it keeps running
    // after the proposal screen that asked for it leaves.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // One inbox for the Inbox destination and the Dashboard's refresh.
    val inbox = viewModel { InboxViewModel(api) }
    // Unread falls back to 0 whenever the inbox state gives no value, which hides the badge.
    val unread = inbox.state.collectAsStateWithLifecycle().value.valueOrNull?.unread ?: 0L
    // Reading the back-stack entry as state recomposes the bar or rail on each navigation, so the
    // highlighted item follows the screen.
    val entry by nav.currentBackStackEntryAsState()
    // A window at least as wide as the medium breakpoint counts as wide and gets the rail; a
    // narrower one gets the bottom bar.
    val wide = currentWindowAdaptiveInfo().windowSizeClass.isWidthAtLeastBreakpoint(WindowSizeClass.WIDTH_DP_MEDIUM_LOWER_BOUND)

    // up goes back one screen; every pushed destination uses it as its back action.
    val up: () -> Unit = { nav.navigateUp() }
    // open pushes any typed route on top of the current one. openLink below tries routeFor first
    // and falls back to the browser; a link starting with "/" is prefixed with the hub address,
    // minus its trailing slashes.
    val open: (Any) -> Unit = { nav.navigate(it) }
    // A hub page opens in the app where the app has it, else in the browser.
    val openLink: (String) -> Unit = { url ->
        routeFor(url, session.hub)?.let(open) ?: uriHandler.openUri(if (url.startsWith("/")) session.hub.trimEnd('/') + url else url)
    }
    // Popping to the start destination with saveState and restoreState gives each tab its own back
    // stack. launchSingleTop stops a repeated tap from stacking a second copy of the tab.
    val top: (TopLevel) -> Unit = { t ->
        nav.navigate(t.route) {
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
    // On a narrow window, entries marked wide are left out of the bar; the rail shows all of them.
    val shown = TopLevel.entries.filter { wide || !it.wide }
    // current is the first top-level entry whose route class appears anywhere in the destination's
    // hierarchy. It is null when the screen belongs to none of them, and then no item is
    // highlighted.
    val current = TopLevel.entries.firstOrNull { t -> entry?.destination?.hierarchy?.any { it.hasRoute(t.routeClass) } == true }

    Scaffold(bottomBar = {
        if (!wide) NavigationBar {
            // A bar item's click goes through top, so choosing a tab never simply pushes onto the
            // current stack.
            shown.forEach { t ->
                NavigationBarItem(t == current, { top(t) }, { TopIcon(t, t == current, unread) }, label = { Text(t.label) })
            }
        }
    }) { padding ->
        Row(Modifier.padding(padding).fillMaxSize()) {
            // The rail is placed in the Row before the host, so it sits at the leading edge beside
            // the screens.
            if (wide) NavigationRail {
                shown.forEach { t ->
                    NavigationRailItem(t == current, { top(t) }, { TopIcon(t, t == current, unread) }, label = { Text(t.label) })
                }
            }
            // DashboardRoute is the first screen, and it is also the start destination that top
            // pops back to.
            NavHost(nav, startDestination = DashboardRoute) {
                composable<DashboardRoute> {
                    // The issue's repository text is split at its first '/', so "team/app" opens
                    // the issue with owner "team" and name "app". Opening a repository goes to its
                    // IssuesRoute hub.
                    DashboardScreen(
                        vm = viewModel(initializer = DashboardViewModelInitializer(api, session)),
                        onRefreshInbox = InboxRefresh(inbox),
                        onOpenProposal = { open(ProposalRoute(it.owner, it.name, it.number)) },
                        onOpenIssue = { open(IssueRoute(it.repository.substringBefore('/'), it.repository.substringAfter('/'), it.number)) },
                        onOpenRepository = { open(IssuesRoute(it.owner, it.name)) },
                        onOpenRepositories = { top(TopLevel.Repositories) },
                        onOpenProjects = { top(TopLevel.Projects) },
                        onOpenSearch = { top(TopLevel.Search) },
                    )
                }
                // The repositories list shows a repository pane inside its own entry, with the
                // pane's back action supplied by the list.
                composable<RepositoriesRoute> {
                    RepositoriesScreen(
                        model = viewModel(initializer = RepositoriesViewModelInitializer(api, session)),
                        onNew = if (session.canCreate) { { open(NewRepositoryRoute) } } else null,
                    ) { slug, back ->
                        // The panes' view models live in this entry, so each repository's are keyed by its slug.
                        key(slug) {
                            // The slug must contain a '/' for this destructuring; limit 2 keeps
                            // any further slashes in the name, so "a/b/c" gives "a" and "b/c".
                            val (o, n) = slug.split('/', limit = 2)
                            // The pane reuses the same Repository hub as IssuesRoute, and its sky
                            // is loaded by owner and name.
                            Repository(
                                o, n, open, back,
                                viewModel(key = "code:$slug", initializer = CodeViewModelInitializer(api, o, n)),
                                viewModel(key = "issues:$slug", initializer = IssuesViewModelInitializer(api, o, n)),
                                viewModel(key = "proposals:$slug", initializer = ProposalsViewModelInitializer(api, o, n)),
                                viewModel(key = "runs:$slug", initializer = RunsViewModelInitializer(api, o, n)),
                                viewModel(key = "releases:$slug", initializer = ReleasesViewModelInitializer(api, o, n)),
                            ) { loadRepoSkyByName(api, o, n) }
                        }
                    }
                }
                // Each IssuesRoute entry holds one repository, so its five view models need no
                // key; they live and die with the entry.
                composable<IssuesRoute> {
                    val route = it.toRoute<IssuesRoute>()
                    Repository(
                        route.owner, route.name, open, up,
                        viewModel(initializer = CodeViewModelInitializer(api, route)),
                        viewModel(initializer = IssuesViewModelInitializer(api, route)),
                        viewModel(initializer = ProposalsViewModelInitializer(api, route)),
                        viewModel(initializer = RunsViewModelInitializer(api, route)),
                        viewModel(initializer = ReleasesViewModelInitializer(api, route)),
                    ) { loadRepoSkyForRoute(api, route) }
                }
                // Comments and edits depend on the session's username and write permission, both
                // passed in here.
                composable<IssueRoute> {
                    val route = it.toRoute<IssueRoute>()
                    IssueScreen(viewModel(initializer = IssueViewModelInitializer(api, route)), me = session.username, canWrite = session.canWrite, onBack = up)
                }
                // After the issue is created, the form's route is popped with inclusive, so Back
                // from the new issue skips the finished form.
                composable<NewIssueRoute> {
                    val route = it.toRoute<NewIssueRoute>()
                    NewIssueScreen(viewModel(initializer = NewIssueViewModelInitializer(api, route)), onBack = up) { number ->
                        nav.navigate(IssueRoute(route.owner, route.name, number)) { popUpTo<NewIssueRoute> { inclusive = true } }
                    }
                }
                // Signing in again signs the session out through the coroutine scope remembered
                // above.
                composable<ProposalRoute> {
                    val route = it.toRoute<ProposalRoute>()
                    ProposalScreen(
                        viewModel(initializer = ProposalViewModelInitializer(api, route)),
                        canWrite = session.canWrite,
                        onBack = up,
                        onSignInAgain = { scope.launch { sessions.signOut() } },
                        onOpenFiles = { open(ProposalFilesRoute(route.owner, route.name, route.number)) },
                    )
                }
                // The route argument is decoded straight from the entry for the files view model.
                composable<ProposalFilesRoute> {
                    ProposalFilesScreen(viewModel(initializer = ProposalFilesViewModelInitializer(api, it.toRoute())), onBack = up)
                }
                // A path tapped in a change opens that file at the change's hash.
                composable<ChangeRoute> {
                    val route = it.toRoute<ChangeRoute>()
                    ChangeScreen(viewModel(initializer = ChangeViewModelInitializer(api, route)), onBack = up) { path ->
                        open(FileRoute(route.owner, route.name, route.hash, path))
                    }
                }
                // A change tapped in the history opens it by its hash in the same repository.
                composable<HistoryRoute> {
                    val route = it.toRoute<HistoryRoute>()
                    HistoryScreen(viewModel(initializer = HistoryViewModelInitializer(api, route)), onBack = up) { change ->
                        open(ChangeRoute(route.owner, route.name, change.hash))
                    }
                }
                // The file screen's history opens for the file's own ref and path.
                composable<FileRoute> {
                    val route = it.toRoute<FileRoute>()
                    FileScreen(viewModel(initializer = FileViewModelInitializer(api, route)), onBack = up) {
                        open(HistoryRoute(route.owner, route.name, route.ref, route.path))
                    }
                }
                // The monitor lists runs across repositories, so each click supplies its owner,
                // name and number.
                composable<FlowRoute> {
                    FlowMonitorScreen(viewModel(initializer = FlowMonitorViewModelInitializer(api))) { owner, name, number ->
                        open(RunRoute(owner, name, number))
                    }
                }
                // A job tapped on a run opens its log, addressed by the run's number and the job's
                // name.
                composable<RunRoute> {
                    val route = it.toRoute<RunRoute>()
                    RunScreen(viewModel(initializer = RunViewModelInitializer(api, route)), canWrite = session.canWrite, onBack = up) { job ->
                        open(JobLogRoute(route.owner, route.name, route.number, job.name))
                    }
                }
                composable<JobLogRoute> {
                    JobLogScreen(viewModel(initializer = JobLogViewModelInitializer(api, it.toRoute())), onBack = up)
                }
                // A project opens its board by owner and number.
                composable<ProjectsRoute> {
                    ProjectsScreen(viewModel(initializer = ProjectsViewModelInitializer(api, session))) { open(BoardRoute(it.owner, it.number)) }
                }
                // Board cards open issues and proposals; writing on the board depends on the
                // session's write permission.
                composable<BoardRoute> {
                    BoardScreen(viewModel(initializer = BoardViewModelInitializer(api, it.toRoute())), canWrite = session.canWrite, onBack = up) { card ->
                        // An issue or proposal card names its item as "owner/name#number"; a note opens nothing.
                        val repository = card.reference.substringBefore('#')
                        // With no '#', substringAfter returns the empty default and toLongOrNull
                        // gives null, so nothing opens; "team/app#42" gives repository "team/app"
                        // and number 42.
                        val number = card.reference.substringAfter('#', "").toLongOrNull()
                        if (number != null && '/' in repository) {
                            val (o, n) = repository.split('/', limit = 2)
                            // A kind other than "issue" or "proposal" matches no branch, and
                            // nothing opens.
                            when (card.kind) {
                                "issue" -> open(IssueRoute(o, n, number))
                                "proposal" -> open(ProposalRoute(o, n, number))
                            }
                        }
                    }
                }
                // Any hit whose kind is not "proposal" opens as an issue.
                composable<SearchRoute> {
                    SearchScreen(viewModel(initializer = SearchViewModelInitializer(api))) { hit ->
                        open(if (hit.kind == "proposal") ProposalRoute(hit.owner, hit.name, hit.number) else IssueRoute(hit.owner, hit.name, hit.number))
                    }
                }
                // The Inbox gets the shared view model, so reading items here updates the badge in
                // the bar.
                composable<InboxRoute> {
                    InboxScreen(inbox, onOpen = openLink)
                }
                // The native greeting is passed as a lambda, so it runs only when the account
                // screen calls it.
                composable<AccountRoute> {
                    AccountScreen(
                        session = session,
                        avatar = rememberAvatar(api, session.username),
                        api = api,
                        nativeCore = { oxygenGreeting(session.username) },
                        onSignOut = { sessions.signOut() },
                    )
                }
                // Another owner opened from this page is pushed as a new OwnerRoute on top of the
                // current one.
                composable<OwnerRoute> {
                    OwnerScreen(
                        viewModel(initializer = OwnerViewModelInitializer(api, it.toRoute())),
                        api = api,
                        onBack = up,
                        onOpenOwner = { name -> open(OwnerRoute(name)) },
                        onOpenRepository = { r -> open(IssuesRoute(r.owner, r.name)) },
                        onOpenProject = { p -> open(BoardRoute(p.owner, p.number)) },
                    )
                }
                // The new repository opens at its IssuesRoute hub, and the form is popped so Back
                // does not return to it.
                composable<NewRepositoryRoute> {
                    NewRepositoryScreen(viewModel(initializer = NewRepositoryViewModelInitializer(api, session)), onBack = up) { r ->
                        nav.navigate(IssuesRoute(r.owner, r.name)) { popUpTo<NewRepositoryRoute> { inclusive = true } }
                    }
                }
            }
            // After the host, in its composition, so that its graph is set.
            LaunchedEffect(pending) { openAndNavigate(pending, nav, onOpened) }
        }
    }
}

/** A repository's hub, its callbacks opening the routes of its parts. */
@Composable
private fun Repository(
    owner: String,
    name: String,
    open: (Any) -> Unit,
    onBack: (() -> Unit)?,
    code: CodeViewModel,
    issues: IssuesViewModel,
    proposals: ProposalsViewModel,
    runs: RunsViewModel,
    releases: ReleasesViewModel,
    loadSky: suspend () -> UserSky?,
) = RepositoryScreen(
    code, issues, proposals, runs, releases,
    onBack = onBack,
    onOpenProposal = { open(ProposalRoute(owner, name, it.number)) },
    onOpenFile = { path, ref -> open(FileRoute(owner, name, ref, path)) },
    // The history is of the ref the code tab shows.
    onOpenHistory = { path -> open(HistoryRoute(owner, name, code.ref.value, path.ifEmpty { null })) },
    onOpenIssue = { open(IssueRoute(owner, name, it)) },
    onNewIssue = { open(NewIssueRoute(owner, name)) },
    onOpenRun = { open(RunRoute(owner, name, it)) },
    onOpenOwner = { open(OwnerRoute(owner)) },
    loadSky = loadSky,
)

/** [t]'s icon in the bar or rail; the Inbox's carries the [unread] count in a badge while there is any. */
@Composable
private fun TopIcon(t: TopLevel, selected: Boolean, unread: Long) {
    // One icon lambda serves both branches below; it shows the filled icon when the item is
    // selected.
    val icon = @Composable { Icon(if (selected) t.selectedIcon else t.icon, null) }
    // Only the Inbox gets a badge, and only for a positive count: 3 unread shows "3", while 0
    // shows the plain icon.
    if (t == TopLevel.Inbox && unread > 0) BadgedBox(badge = { Badge { Text("$unread") } }) { icon() } else icon()
}
