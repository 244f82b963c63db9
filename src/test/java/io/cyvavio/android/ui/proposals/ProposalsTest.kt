/*
 * Drives the proposal screens of one repository against a hub started for the test, and checks
 * both what the UI shows and what the hub's own state records afterwards. Each test builds a view
 * model on the shared api and waits for its first load. It then shows the model with show, acts on
 * it, and reads the hub back through engine and proposal. Those two helpers search the hub state
 * again on every call, so they see changes the screen has just made. Screenshots go through shot
 * into a folder the init block creates.
 */
package io.cyvavio.android.ui.proposals

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.issues.see
import io.cyvavio.android.ui.issues.shotTop
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ProposalsTest {
    private val hub = startHub()
    private val api = hub.api()
    /**
     * A getter, not a stored value: each read searches hub.state again, so assertions see the
     * repository as it stands after the screen's actions. first throws if no repository is named
     * engine.
     */
    private val engine get() = hub.state.repos.first { it.repository.name == "engine" }
    /**
     * Throws NoSuchElementException when no proposal has number n, which fails the test instead of
     * yielding null.
     */
    private fun proposal(n: Long) = engine.proposals.first { it.number == n }

    /**
     * Created before any test writes a screenshot; mkdirs leaves an existing folder alone.
     */
    init { File("/tmp/shots/proposals").mkdirs() }

    /**
     * Blocks until the model's first load has produced a value, so the screen shown next never
     * starts out loading. The api parameter lets a test sign in with other scopes, as the
     * read-only test does.
     */
    private fun screen(n: Long, api: io.cyvavio.android.api.HubApi = this.api) =
        ProposalViewModel(api, "ada", "engine", n).also { vm -> idleUntil { vm.state.value.valueOrNull != null } }

    @Test
    fun listsProposalsByStateAndShowsOneWithItsBlockers() = runComposeUiTest {
        show { ProposalList(ProposalsViewModel(api, "ada", "engine")) {} }
        see("Ready to land")
        see("2 to settle before landing")
        shot("proposals/proposals-open")
        // A landed proposal's label holds the word landed inside longer text, hence the substring
        // match.
        onText("Landed").performClick()
        see("landed", substring = true)
        see("Initial engine")
        onText("Closed").performClick()
        // An empty tab shows a message rather than a bare list.
        see("No closed proposals")
        // Proposal 6 is the blocked one in the hub's data. It lacks an approval and its build
        // check failed, so the screen lists both blockers and counts 0 of 1 checks passed.
        val vm = screen(6)
        show { ProposalScreen(vm, canWrite = true, onBack = {}, onSignInAgain = {}) }
        see("Not ready to land")
        see("Needs an approval")
        see("Check build failed")
        see("Checks · 0 of 1 passed")
        see("Cache gears")
        see("review requested")
        shot("proposals/proposal-blocked")
    }

    @Test
    fun reviewsApproveRequestChangesAndComment() = runComposeUiTest {
        val vm = screen(6)
        show { ProposalScreen(vm, canWrite = true, onBack = {}, onSignInAgain = {}) }
        // Each round types a body and then presses the matching verdict button. The three verdicts
        // go out in this order, so the last one decides the proposal's standing.
        for ((button, said) in listOf("Approve" to "Fine by me.", "Request changes" to "Name the cache.", "Comment" to "Or not.")) {
            // The body field is the only node with a set-text action, so every round finds the
            // same field; scrolling first brings it on screen.
            onNode(hasSetTextAction()).performScrollTo().performTextInput(said)
            // Tapped through its semantics: the last review's snackbar may lie over it.
            onNode(hasText(button) and hasClickAction() and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnClick)
            // Waits both for the hub to record this body and for the action to leave Working, so
            // the next round never starts while a review is still being sent.
            idleUntil { engine.reviews[6L].orEmpty().any { it.body == said } && vm.action.value !is LandAction.Working }
        }
        // The hub holds the reviews in the order they were sent, each button mapped to its verdict
        // name.
        assertEquals(listOf("approve", "request_changes", "comment"), engine.reviews[6L]!!.map { it.verdict })
        see("Changes requested by ada")
        // A later request for changes leaves the proposal with no approvals, so the earlier
        // approve no longer counts.
        assertEquals(emptyList<Any>(), proposal(6).approvals)
        shot("proposals/proposal-reviewed")
    }

    @Test
    fun landsWhenLandableSaysWhyWhenBlockedAndSwitchesAutoLand() = runComposeUiTest {
        // Proposal 5 has nothing blocking it and can land at once.
        val vm = screen(5)
        show { ProposalScreen(vm, canWrite = true, onBack = {}, onSignInAgain = {}) }
        see("Ready to land")
        // Landing asks first; only the confirm dialog's Land button sends it.
        onText("Land into main").performClick()
        shotTop("proposal-land-ask")
        onText("Land").performClick()
        idleUntil { proposal(5).state == "landed" }
        // The done message names who landed the proposal and the method used, here rebase.
        see("Landed just now by ada (rebase).")
        shot("proposals/proposal-landed")
        val blocked = screen(6)
        show { ProposalScreen(blocked, canWrite = true, onBack = {}, onSignInAgain = {}) }
        // While blockers remain the button is disabled, so land is called on the model directly.
        // The refusal message joins the blockers with semicolons.
        onText("Land into main").assertIsNotEnabled()
        blocked.land()
        see("#6 cannot land: Needs an approval; Check build failed.")
        onText("Dismiss").performClick()
        // The first toggleable node is the auto-land switch. Turning it on records the signed-in
        // user as autoLand, and turning it off clears it to null.
        onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        idleUntil { proposal(6).autoLand == "ada" }
        see("Set by ada")
        onAllNodes(isToggleable()).onFirst().performClick()
        idleUntil { proposal(6).autoLand == null }
        see("Lands by itself once nothing stands in the way.")
        shot("proposals/proposal-auto-land")
    }

    @Test
    fun autoLandOnWhatCanLandLandsAtOnce() {
        val vm = screen(5)
        vm.setAutoLand(true)
        idleUntil { vm.action.value is LandAction.Done }
        assertEquals(LandAction.Done("Its checks had passed: landed #5."), vm.action.value)
    }

    @Test
    fun showsTheFilesAProposalChangesWithTheirDiffs() = runComposeUiTest {
        // The files screen lists each changed path with its diff lines. Both checks match
        // substrings because the path and the code sit inside longer text.
        show { ProposalFilesScreen(ProposalFilesViewModel(api, "ada", "engine", 6)) {} }
        see("src/main/Engine.kt", substring = true)
        see("fun crank(times: Int): Long {", substring = true)
        shot("proposals/proposal-files")
    }

    @Test
    fun aReadOnlySignInIsToldItCannotLand() = runComposeUiTest {
        // Uses a key granted only repo:read. canWrite is still true, so the screen offers landing,
        // and the hub's refusal becomes a message offering a fresh sign-in. The proposal stays
        // open.
        val vm = screen(5, api = hub.api(scopes = listOf("repo:read")))
        show { ProposalScreen(vm, canWrite = true, onBack = {}, onSignInAgain = {}) }
        onText("Land into main").performClick()
        onText("Land").performClick()
        see("This phone was signed in to read only. Sign in again to allow landing.")
        see("Sign in again")
        assertEquals("open", proposal(5).state)
        shot("proposals/proposal-read-only")
    }
}
