/*
 * Checks the repository list, the repository page shown beside it, copying a clone address from
 * the running app, and the list's filter and search rules. showRepositories wires the list to a
 * RepositoryScreen whose tab view models are built from the clicked slug, and the owner link
 * records into owner. The clone test starts the whole app with a signed-in session instead. For
 * that reason the platform setup in the companion runs before Android creates the application.
 * Animations are turned off in init so waits for idle can finish.
 */
package io.cyvavio.android.ui.repos

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.viewmodel.compose.viewModel
import io.cyvavio.android.CyvaVioApp
import io.cyvavio.android.api
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.api.Repository
import io.cyvavio.android.auth.Session
import io.cyvavio.android.idleUntil
import io.cyvavio.android.launch
import io.cyvavio.android.onText
import io.cyvavio.android.secondfactor.trustAndKeystore
import io.cyvavio.android.settle
import io.cyvavio.android.show
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.backdrop.repoSkyOrNull
import io.cyvavio.android.ui.code.CodeViewModel
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.flow.RunsViewModel
import io.cyvavio.android.ui.issues.IssuesViewModel
import io.cyvavio.android.ui.proposals.ProposalsViewModel
import io.cyvavio.android.ui.releases.ReleasesViewModel
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RepositoriesScreenTest {
    companion object {
        /** The JVM trusts the hub stand-in, and the Keystore is in place, before Android makes the app. */
        @BeforeClass @JvmStatic fun platform() = trustAndKeystore()
    }

    private val hub = startHub().also { File("/tmp/shots/repos").mkdirs() }
    /**
     * The Robolectric application the app also runs in; its content resolver and clipboard are
     * used below.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val api = hub.api("ada")
    /**
     * Set by the owner-link callback; null until that link is tapped.
     */
    private var owner: String? = null

    init {
        // Animations off, as a phone can have them: the sky holds still, so the host can go idle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** The repositories with each one's page beside them, as the app's navigation builds it. */
    private fun ComposeUiTest.showRepositories(model: RepositoriesViewModel) = show {
        // Called for each opened repository with its slug and a back action.
        RepositoriesScreen(model) { slug, back ->
            val (o, n) = slug.split('/')
            RepositoryScreen(
                code = viewModel { CodeViewModel(api, o, n) },
                issues = viewModel { IssuesViewModel(api, o, n) },
                proposals = viewModel { ProposalsViewModel(api, o, n) },
                runs = viewModel { RunsViewModel(api, o, n) },
                releases = viewModel { ReleasesViewModel(api, o, n) },
                onBack = back, onOpenProposal = {}, onOpenFile = { _, _ -> }, onOpenHistory = {},
                onOpenIssue = {}, onNewIssue = {}, onOpenRun = {}, onOpenOwner = { owner = o },
                loadSky = { repoSkyOrNull(api, o, n) },
            )
        }
    }

    @Test
    fun findsRepositoriesAndOpensEachBesideTheList() = runComposeUiTest {
        val model = RepositoriesViewModel(api, "ada")
        showRepositories(model)
        idleUntil { model.state.value is Load.Ready }
        onText("ada/engine").assertIsDisplayed()
        // The first list matches only the user's own. All widens it, and the search text also
        // matches descriptions, so another owner's repository shows for engine.
        onText("All").performClick()
        onText("Search by name or description").performTextInput("engine")
        onText("analytical/notes").assertIsDisplayed()
        onText("ada/engine").performClick()
        // Every tab the page defines must appear.
        for (tab in RepositoryTab.entries) onText(tab.label).assertIsDisplayed()
        settle()
        onNodeWithContentDescription("ada's page").performClick()
        assertEquals("ada", owner)
        idleUntil { settle(); onAllNodesWithText("README.md").fetchSemanticsNodes().isNotEmpty() }
        shot("repos/repositories-engine")
        // Another repository shows its own page, not the first one's.
        onText("engine").performTextReplacement("compiler")
        onText("grace/compiler").performClick()
        settle()
        // The slug now shows twice, once in the list and once on the opened page.
        onAllNodesWithText("grace/compiler").assertCountEquals(2)
        idleUntil { settle(); onAllNodesWithText("Compiler").fetchSemanticsNodes().isNotEmpty() }
        shot("repos/repositories-compiler")
    }

    @Test
    fun copiesARepositorysCloneUrl() = runComposeUiTest {
        // From the app's start, signed in, onto Android's clipboard.
        (app as CyvaVioApp).container.sessions.signedIn(Session(hub.url, "ada", hub.grant("ada", AppScopes), AppScopes))
        val activity = launch().get()
        // The activity's composable is hosted in the test's own composition so the finders can
        // reach it.
        setContent { activity.content!!() }
        idleUntil { settle(); onAllNodesWithText("Repositories").fetchSemanticsNodes().isNotEmpty() }
        // The text Repositories can appear more than once; only the selectable node is the
        // navigation item.
        onAllNodesWithText("Repositories").filter(isSelectable()).onFirst().performClick()
        idleUntil { settle(); onAllNodesWithText("ada/engine").fetchSemanticsNodes().isNotEmpty() }
        onText("ada/engine").performClick()
        settle()
        onNodeWithContentDescription("Clone URL").performClick()
        val url = "${hub.url}/ada/engine.git"
        // assertExists throws until the address is shown, and runCatching turns that into a
        // condition the wait can poll.
        idleUntil { runCatching { onText(url).assertExists() }.isSuccess }
        onText("Copy").performClick()
        onText("Copied").assertIsDisplayed()
        // The copy lands on the platform clipboard and is read back as the first item's text.
        assertEquals(url, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        settle()
        // The dialog is a layer of its own over the screen.
        val (screen, dialog) = onAllNodes(isRoot()).fetchSemanticsNodes().indices.map { onAllNodes(isRoot())[it].captureToImage().toAwtImage() }
        screen.graphics.drawImage(dialog, 0, 0, null)
        ImageIO.write(screen, "png", File("/tmp/shots/repos/clone.png"))
    }

    @Test
    fun yoursKeepsTheUsersOwnAndTheTextMatchesNameOrDescriptionNewestFirst() {
        // The owner is given as Ada to show that Yours ignores case.
        val model = RepositoriesViewModel(api, "Ada")
        val repos = listOf(
            Repository("ada", "old", "Gears", updatedMs = 1), Repository("grace", "gears", updatedMs = 3),
            Repository("ADA", "new", "", updatedMs = 2), Repository("grace", "mill", "Ada's gears", updatedMs = 4),
        )
        // Yours keeps ADA/new and ada/old, newest first by updatedMs: 2 comes before 1.
        assertEquals(listOf("ADA/new", "ada/old"), model.shown(repos, RepoQuery(RepoFilter.Yours)).map { it.slug })
        // The query is trimmed and matched without case. GEARS hits grace/mill by description,
        // grace/gears by name and ada/old by description, ordered by updatedMs 4, 3 and 1; ADA/new
        // has no match.
        assertEquals(listOf("grace/mill", "grace/gears", "ada/old"), model.shown(repos, RepoQuery(RepoFilter.All, " GEARS ")).map { it.slug })
    }
}
