/*
 * Drives the code screens against a started hub: the folder browser with its ref picker and
 * README, a file shown highlighted or as rendered or raw Markdown, paged history, and one change
 * with its diffs. Each screen's view model is made directly and its Load state polled with
 * idleUntil, since loading runs off the test's thread. Two tests skip the UI and check how
 * HistoryViewModel keeps its page when an older page fails or races with a refresh.
 */
package io.cyvavio.android.ui.code

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.settle
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.common.Load
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CodeScreensTest {
    private val hub = startHub()
    private val api = hub.api()

    /**
     * Waits until the browser has loaded exactly this path at this ref, so each click's effect is
     * confirmed before the next step.
     */
    private fun CodeViewModel.at(path: String, ref: String) =
        idleUntil { (state.value as? Load.Ready)?.value?.let { it.path == path && it.ref == ref } == true }

    /** Markdown is laid out off the main thread: waits until [text] shows. */
    private fun ComposeUiTest.await(text: String) = idleUntil { settle(); onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun browsesFoldersFirstIntoAndUpAcrossRefsWithTheReadme() = runComposeUiTest {
        val vm = CodeViewModel(api, "ada", "engine")
        // Records what the browser asks to open instead of navigating anywhere.
        var opened: Pair<String, String>? = null
        show { CodeBrowser(vm, { path, ref -> opened = path to ref }, {}) }
        vm.at("", "main")
        // The clone URL is the hub's url followed by owner/name.git.
        assertEquals("${hub.url}/ada/engine.git", runBlocking { vm.cloneUrl() })
        await("The difference engine, in Kotlin.")
        // The docs folder is laid out above the LICENSE file, confirming folders-first order on
        // screen.
        assertTrue(onText("docs").fetchSemanticsNode().boundsInRoot.top < onText("LICENSE").fetchSemanticsNode().boundsInRoot.top)
        shot("code/browse-main")
        onText("src").performClick()
        vm.at("src", "main")
        assertEquals(2, onAllNodesWithText("main").fetchSemanticsNodes().size) // the picker and the folder
        onNodeWithContentDescription("Up a folder").performClick()
        vm.at("", "main")
        // Tapping the current ref's name opens the picker, whose refs must load before v1.0 can be
        // chosen.
        onText("main").performClick()
        idleUntil { vm.refs.value is Load.Ready }
        onText("v1.0").performClick()
        vm.at("", "v1.0")
        // The listing at v1.0 has no LICENSE row, so it really came from that ref.
        assertEquals(0, onAllNodesWithText("LICENSE").fetchSemanticsNodes().size)
        shot("code/browse-v1.0")
        onAllNodesWithText("README.md")[0].performClick() // the row; the other names the README beneath
        assertEquals("README.md" to "v1.0", opened)
    }

    @Test
    fun opensSourceHighlightedAndMarkdownRenderedOrRaw() = runComposeUiTest {
        // Kept in Compose state and wrapped in key(vm), so assigning a new view model rebuilds the
        // screen from scratch.
        var vm by mutableStateOf(FileViewModel(api, "ada", "engine", "main", "src/main/Gear.kt"))
        show { key(vm) { FileScreen(vm, {}, {}) } }
        idleUntil { vm.state.value is Load.Ready }
        val line = onText("fun gear(n: Int): Long = n.toLong() * 2").fetchSemanticsNode()
        // The line's text carries span styles, so the source was highlighted rather than shown
        // plain.
        assertTrue(line.config[SemanticsProperties.Text].single().spanStyles.isNotEmpty())
        shot("code/file-source")
        vm = FileViewModel(api, "ada", "engine", "main", "docs/design.md")
        await("Design")
        // Rendered Markdown drops the heading markup; tapping Raw brings the literal text back.
        assertEquals(0, onAllNodesWithText("# Design").fetchSemanticsNodes().size)
        shot("code/file-markdown")
        onText("Raw").performClick()
        onText("# Design").assertIsDisplayed()
    }

    @Test
    fun pagesHistoryOfARefAndOfAPathToTheEnd() = runComposeUiTest {
        var vm by mutableStateOf(HistoryViewModel(api, "ada", "engine", "main", null))
        show { key(vm) { HistoryScreen(vm, {}, {}) } }
        idleUntil { vm.state.value is Load.Ready }
        onText("Move the notes to docs/design.md and crank in Long").assertIsDisplayed()
        shot("code/history")
        // The history list is lazy, so it is scrolled to item 50 before the load-more row exists
        // to be clicked.
        onNode(hasScrollToIndexAction()).performScrollToIndex(50)
        onText("Older changes (5 more)").performClick()
        // The first page holds 50 changes; the five older ones make 55, after which the load-more
        // row is gone.
        idleUntil { (vm.state.value as Load.Ready).value.changes.size == 55 }
        assertEquals(0, onAllNodesWithText("Older changes", substring = true).fetchSemanticsNodes().size)
        vm = HistoryViewModel(api, "ada", "engine", "main", "src/main/Gear.kt")
        idleUntil { vm.state.value is Load.Ready }
        onText("Tune gear 54").assertIsDisplayed()
        onNode(hasScrollToIndexAction()).performScrollToIndex(50)
        onText("Older changes (4 more)").performClick()
        // The file's history ends at 54 changes, and hasMore turns false.
        idleUntil { (vm.state.value as Load.Ready).value.let { it.changes.size == 54 && !it.hasMore } }
    }

    @Test
    fun olderChangesThatFailToLoadKeepThePageAndSayWhy() {
        val vm = HistoryViewModel(api, "ada", "engine", "main", null)
        idleUntil { vm.state.value is Load.Ready }
        // Stopping the hub makes the next page fail while the first page is already loaded.
        hub.stop()
        vm.more()
        idleUntil { (vm.state.value as Load.Ready).value.moreFailed != null }
        val page = (vm.state.value as Load.Ready).value
        assertEquals(50, page.changes.size)
        // The first 50 changes stay, loadingMore is cleared and moreFailed holds the failure for
        // the screen to show.
        assertFalse(page.loadingMore)
    }

    @Test
    fun aRefreshWhileOlderChangesLoadKeepsOnlyTheFreshFirstPage() {
        val held = CompletableDeferred<Unit>()
        val reached = CompletableDeferred<Unit>()
        // Older pages come back only once let go.
        val slow = object : HubApi by api {
            override suspend fun history(owner: String, name: String, ref: String, path: String?, offset: Int, limit: Int) =
                api.history(owner, name, ref, path, offset, limit).also { if (offset > 0) { reached.complete(Unit); held.await() } }
        }
        val vm = HistoryViewModel(slow, "ada", "engine", "main", null)
        idleUntil { vm.state.value is Load.Ready }
        vm.more()
        idleUntil { reached.isCompleted }
        // The refresh starts while the older page is still held, so that page's result arrives
        // only after the refresh has finished.
        vm.refresh()
        idleUntil { !(vm.state.value as Load.Ready).refreshing }
        held.complete(Unit)
        // Draining the main looper lets the released older page be handled before the state is
        // read; only the fresh first page of 50 may remain.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(50, (vm.state.value as Load.Ready).value.changes.size)
    }

    @Test
    fun showsAChangeWithWhereItIsAndEachFilesDiff() = runComposeUiTest {
        var opened: String? = null
        val vm = ChangeViewModel(api, "ada", "engine", "0000000000000000000000000000000c0ffee037")
        show { ChangeScreen(vm, {}, { opened = it }) }
        idleUntil { vm.state.value is Load.Ready }
        onText("Move the notes to docs/design.md and crank in Long").assertIsDisplayed()
        onText("The crank sums the gears now.").assertIsDisplayed()
        onText("ada · ", substring = true).assertIsDisplayed()
        onText("In main, dev").assertIsDisplayed()
        onText("renamed from docs/notes.md").assertIsDisplayed()
        onText("removed").assertIsDisplayed()
        onText("fun crank(times: Int): Long {").assertIsDisplayed()
        shot("code/change")
        // A removed file has nothing to open.
        val open = onAllNodesWithContentDescription("Open file")
        // Only files still present get an Open file button, so two show, and the first opens
        // src/main/Engine.kt.
        assertEquals(2, open.fetchSemanticsNodes().size)
        open[0].performClick()
        assertEquals("src/main/Engine.kt", opened)
    }
}
