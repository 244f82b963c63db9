/*
 * Exercises the flow screens against a seeded test hub: the monitor of all runs, a repository's
 * run list, a single run's actions, a job's live log, a refused action, and the helpers for
 * filtering and durations. Each test builds its view model on hub.api(), composes the screen, and
 * waits with idleUntil for the model's state before acting. Results are checked on screen and also
 * in hub.state, which hubRun reads under its lock. Setting hub.state.runsMove to false freezes run
 * progress so each step can be observed; setting it back to true lets a job finish.
 */
package io.cyvavio.android.ui.flow

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.api.UserFlowRun
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.settle
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FlowScreensTest {
    private val hub = startHub()
    /**
     * Looks the run up by number in the hub's first repository, holding the hub state's lock so
     * the read doesn't interleave with the hub's own updates.
     */
    private fun hubRun(number: Long) = synchronized(hub.state) { hub.state.repos[0].runs.first { it.number == number } }
    /**
     * Settles the UI, then takes the i-th node whose description contains the text; i chooses
     * among several icons that share a description.
     */
    private fun ComposeUiTest.icon(description: String, i: Int = 0) =
        settle().let { onAllNodesWithContentDescription(description, substring = true)[i] }

    @Test
    fun theMonitorListsRunsNewestFirstPagesInOlderOnesAndOpensOne() = runComposeUiTest {
        val vm = FlowMonitorViewModel(hub.api())
        var opened: Triple<String, String, Long>? = null
        mainClock.autoAdvance = false // the sky and a running run's ring never stop moving
        show { FlowMonitorScreen(vm) { owner, name, number -> opened = Triple(owner, name, number) } }
        // The hub answers five a page; the sixth comes once the end of the list is in view.
        idleUntil { mainClock.advanceTimeBy(50); vm.state.value.valueOrNull?.size == 6 }
        val runs = vm.state.value.valueOrNull!!.map { "${it.repository}#${it.run.number}" }
        // Runs from different repositories are interleaved by recency; the sixth, ada/engine#12,
        // is the one paged in.
        assertEquals(listOf("ada/engine#15", "ada/engine#14", "grace/compiler#7", "ada/engine#13", "analytical/notes#2", "ada/engine#12"), runs)
        mainClock.advanceTimeBy(2_000)
        shot("flow/flow-monitor")
        // The oldest row can lie below the fold, so the list is scrolled to it before the click.
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText("ada/engine #12"))
        onText("ada/engine #12").performClick()
        // The callback gets the owner and name split from the row's repository, plus the run
        // number.
        assertEquals(Triple("ada", "engine", 12L), opened)
    }

    @Test
    fun aRepositorysRunsOpenOne() = runComposeUiTest {
        val vm = RunsViewModel(hub.api(), "ada", "engine")
        var opened = 0L
        show { RunList(vm) { opened = it.number } }
        idleUntil { vm.state.value.valueOrNull != null }
        onText("#15 · main").assertIsDisplayed()
        shot("flow/runs")
        onText("#13 · main").performClick()
        assertEquals(13L, opened)
    }

    @Test
    fun aRunIsExpeditedDecidedCancelledAndRunAgain() = runComposeUiTest {
        // Runs stay put, so only the test's own actions change run 15.
        hub.state.runsMove = false
        val vm = RunViewModel(hub.api(), "ada", "engine", 15)
        show { RunScreen(vm, canWrite = true, onBack = {}, onOpenJob = {}) }
        // Waits until the loaded run meets the condition; a run not yet loaded counts as not
        // meeting it.
        fun shown(cond: (FlowRun) -> Boolean) = idleUntil { vm.state.value.valueOrNull?.let(cond) == true }
        fun deploy(run: FlowRun) = run.jobs.first { it.name == "deploy" }
        shown { true }
        onText("deploy").assertIsDisplayed()
        shot("flow/run")
        icon("Expedite").performClick()
        // Expediting asks for a reason in a text field; once it is sent, the run is first in the
        // queue.
        onNode(hasSetTextAction()).performTextInput("The crank is stuck")
        onText("Expedite").performClick()
        shown { it.queuePosition == 1L }
        // Start leaves the deploy job approved.
        onText("Start").performClick()
        shown { deploy(it).approval == "approved" }
        icon("Cancel run").performClick()
        // Cancelling marks the run cancelled and every one of its jobs skipped.
        shown { it.status == "cancelled" && it.jobs.all { job -> job.status == "skipped" } }
        settle()
        shot("flow/run-cancelled")
        // Running build again runs what depends on it: deploy waits for a person again.
        icon("Run it again").performClick()
        shown { it.live && deploy(it).waitsForPerson }
        // Skip leaves deploy skipped instead of approved.
        onText("Skip").performClick()
        shown { deploy(it).status == "skipped" }
        icon("Cancel run").performClick()
        shown { !it.live }
        // Re-run queues every job afresh, and deploy again waits for a person.
        icon("Re-run").performClick()
        shown { it.live && it.jobs.all { job -> job.status == "queued" } && deploy(it).waitsForPerson }
        // After all the steps, the screen's state must equal the hub's own record of run 15.
        assertEquals(hubRun(15), vm.state.value.valueOrNull)
    }

    @Test
    fun aJobsLogIsFollowedWhileTheJobRuns() = runComposeUiTest {
        // The log is read while the job is still held running; later the hub is let go so the job
        // completes and the log stops being live.
        hub.state.runsMove = false
        val vm = JobLogViewModel(hub.api(), "ada", "engine", 14, "build")
        show { JobLogScreen(vm) {} }
        idleUntil { vm.state.value.valueOrNull != null }
        onText("Compiling 3 files").assertIsDisplayed()
        onText("live").assertIsDisplayed()
        shot("flow/log-live")
        hub.state.runsMove = true
        idleUntil { vm.state.value.valueOrNull?.live == false }
        onText("Built.").assertIsDisplayed()
        onAllNodesWithText("live").assertCountEquals(0)
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), vm.state.value.valueOrNull!!.lines.map { it.seq })
        shot("flow/log-done")
    }

    @Test
    fun anActionTheKeyMayNotTakeIsSaidAndTheRunStays() = runComposeUiTest {
        // A read-only key, so the hub refuses writes.
        val vm = RunViewModel(hub.api(scopes = listOf("repo:read")), "ada", "engine", 13)
        show { RunScreen(vm, canWrite = true, onBack = {}, onOpenJob = {}) }
        idleUntil { vm.state.value.valueOrNull != null }
        // Index 1 takes the second icon described as Run it again.
        icon("Run it again", 1).performClick()
        idleUntil { vm.error.value != null }
        onText("Not allowed: Key lacks the repo:write scope").assertIsDisplayed()
        // The refusal changes nothing: the run's summary still shows, and its second job is still
        // failed on the hub.
        onText("1 test failed").assertIsDisplayed()
        assertEquals("failed", hubRun(13).jobs[1].status)
    }

    @Test
    fun filtersAndDurations() {
        // Five runs numbered 0 to 4, one for each status.
        val runs = listOf("queued", "running", "failed", "error", "passed").mapIndexed { i, s -> UserFlowRun("a/b", FlowRun(i.toLong(), status = s)) }
        // Live keeps queued and running, Failed keeps failed and error, and passed is in neither.
        assertEquals(listOf(0L, 1L), filtered(runs, RunFilter.Live).map { it.run.number })
        assertEquals(listOf(2L, 3L), filtered(runs, RunFilter.Failed).map { it.run.number })
        val started = FlowRun(1, createdMs = 1_000)
        // An unfinished run is timed from createdMs to now: 60000 minus 1000 is 59 s, and 62000
        // minus 1000 is 61 s, written 1 min 1 s.
        assertEquals("59 s", took(started, 60_000))
        assertEquals("1 min 1 s", took(started, 62_000))
        // With finishedMs set, the finish time is used instead of now: 3661000 minus 1000 is 3660
        // s, written 1 h 1 min.
        assertEquals("1 h 1 min", took(started.copy(finishedMs = 3_661_000), now = 0))
        // A run built without createdMs gives an empty string.
        assertEquals("", took(FlowRun(1), 5_000))
    }
}
