/*
 * Tests the issue screens against a seeded test hub: the list with its state filter and pinned
 * issues, the thread with commenting, closing, reopening, labels and assignees, the new-issue
 * form, and the view model's rules for names and errors. see waits, scrolling where it can, until
 * a text is on screen. shotTop photographs the topmost window so open dialogs are captured. Each
 * write is confirmed on the hub's own engine repository through issue(n) before the next step
 * begins.
 */
package io.cyvavio.android.ui.issues

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.toAwtImage
import javax.imageio.ImageIO
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.settle
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Waits (running the main looper) until [text] shows. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.see(text: String, substring: Boolean = false) =
    idleUntil { runCatching { onText(text, substring).apply { runCatching { performScrollTo() } }.assertIsDisplayed() }.isSuccess }

/** Writes the topmost window (a dialog, when one is open) to /tmp/shots/issues/[name].png. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shotTop(name: String) {
    // Settles first so the capture shows the finished frame.
    settle()
    ImageIO.write(onAllNodes(isRoot()).onLast().captureToImage().toAwtImage(), "png", File("/tmp/shots/issues/$name.png"))
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class IssuesTest {
    private val hub = startHub()
    private val api = hub.api()
    /**
     * A getter, so each read finds the engine repository in the hub's current state.
     */
    private val engine get() = hub.state.repos.first { it.repository.name == "engine" }
    private fun issue(n: Long) = engine.issues.first { it.number == n }

    /**
     * The directory shotTop writes into must exist before any test runs.
     */
    init { File("/tmp/shots/issues").mkdirs() }

    @Test
    fun listsIssuesByStatePinnedFirstAndMarked() = runComposeUiTest {
        val vm = IssuesViewModel(api, "ada", "engine")
        show { IssueList(vm, {}, {}) }
        see("Pinned")
        see("New issue")
        // Open issues with the pinned one first: 1, then 4 and 2.
        assertEquals(listOf(1L, 4, 2), vm.state.value.valueOrNull!!.map { it.number })
        shot("issues/issues-open")
        // The Closed filter brings in the closed issue; All shows it alongside the open ones.
        onText("Closed").performClick()
        see("Crash on start")
        onText("All").performClick()
        see("Print tables")
        see("Crash on start")
        shot("issues/issues-all")
    }

    @Test
    fun readsCommentsClosesReopensLabelsAndAssigns() = runComposeUiTest {
        show { IssueScreen(IssueViewModel(api, "ada", "engine", 1), me = "grace", onBack = {}) }
        see("Seen with 1000 turns.")
        // The Markdown is rendered, so the asterisks are absent from the text waited for below.
        onText("Comment (Markdown)").performTextInput("Fixed in the *mill*.")
        onText("Comment").performClick()
        // The new comment raises the count on the hub to three.
        idleUntil { issue(1).comments == 3 }
        see("Fixed in the mill.")
        see("3 comments", substring = true)
        onText("Close issue").performClick()
        idleUntil { !issue(1).isOpen }
        see("Closed as completed")
        onText("Reopen").performClick()
        idleUntil { issue(1).isOpen }
        onNodeWithContentDescription("Labels").performClick()
        see("feature")
        // Toggling the second checkbox and saving leaves the labels bug and feature, checked on
        // the hub.
        onAllNodes(isToggleable())[1].performClick()
        shotTop("issue-labels")
        onText("Save").performClick()
        idleUntil { issue(1).labels.map { it.name } == listOf("bug", "feature") }
        onNodeWithContentDescription("Assignees").performClick()
        // Assign me adds the viewer given as me, grace, after the existing assignee ada.
        onText("Assign me").performClick()
        shotTop("issue-assignees")
        onText("Save").performClick()
        idleUntil { issue(1).assignees == listOf("ada", "grace") }
        see("Assigned to ada, grace")
        shot("issues/issue-thread")
    }

    @Test
    fun opensANewIssueAndNeverSendsAnEmptyTitle() = runComposeUiTest {
        val vm = NewIssueViewModel(api, "ada", "engine")
        show {
            var opened by remember { mutableStateOf<Long?>(null) }
            // Once the form reports the new issue's number, the issue screen for it replaces the
            // form.
            opened?.let { IssueScreen(remember { IssueViewModel(api, "ada", "engine", it) }, "ada") {} }
                ?: NewIssueScreen(vm, {}) { opened = it }
        }
        // The button stays disabled while the title is empty.
        onText("Open issue").assertIsNotEnabled()
        // Calling open directly with a blank title must send nothing, so the count stays at 4.
        vm.open("  ", "no title")
        settle()
        assertEquals(4, engine.issues.size)
        onText("Title").performTextInput("Bell rings twice")
        onText("Description (Markdown)").performTextInput("Once is enough.")
        shot("issues/new-issue")
        onText("Open issue").performClick()
        // The repository grows to five issues, while the new one is numbered 8.
        idleUntil { engine.issues.size == 5 }
        see("#8")
        see("Once is enough.")
        assertEquals("ada", issue(8).author)
        shot("issues/new-issue-opened")
    }

    @Test
    fun writesCleanNamesOneAtATimeAndSayWhyTheyFail() = runComposeUiTest {
        val vm = IssueViewModel(api, "ada", "engine", 4)
        idleUntil { vm.state.value.valueOrNull != null }
        // The callback learns the outcome once the write is done, so it can start the next one.
        vm.comment("Closing.") { ok -> if (ok) vm.setAssignees(listOf(" @grace ", "ada", "grace", "")) }
        // The names are trimmed, stripped of @, deduplicated and blanks dropped: " @grace ",
        // "ada", "grace" and "" become grace, ada.
        idleUntil { !vm.working.value && issue(4).assignees == listOf("grace", "ada") }
        // An unknown label is refused, and the reason is kept in error.
        vm.setLabels(listOf("nope"))
        idleUntil { vm.error.value != null }
        assertEquals("No label nope.", vm.error.value)
        // A read-only token: the write names the scope it lacks.
        show { IssueScreen(IssueViewModel(hub.api(scopes = listOf("repo:read")), "ada", "engine", 4), "ada") {} }
        see("Close issue")
        onText("Close issue").performClick()
        see("Not allowed: Key lacks the repo:write scope")
        shot("issues/issue-read-only")
        // The refused close leaves issue 4 open on the hub.
        assertEquals(true, issue(4).isOpen)
    }
}
