package io.cyvavio.android

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import hub.Hub
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.auth.Session
import io.cyvavio.android.widget.HubWidget
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import keystore.AndroidKeyStoreProvider
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    companion object {
        /** The JVM trusts the hub stand-in, and the Keystore is in place, before Android makes the app. */
        @BeforeClass @JvmStatic fun platform() {
            Hub.trust()
            AndroidKeyStoreProvider.install()
        }
    }

    /**
     * JUnit makes a new instance for each test method, so each test gets its own hub with a fresh
     * seed.
     */
    private val hub = startHub()
    /**
     * The cast throws if the manifest names another Application class.
     */
    private val app = RuntimeEnvironment.getApplication() as CyvaVioApp
    /**
     * Compose state, so assigning a new composable recomposes whatever setContent installed; the
     * empty default draws nothing until a screen is assigned.
     */
    private var shown: @Composable () -> Unit by mutableStateOf({})

    init {
        // Animations off, as a phone can have them: the sky backdrops hold still, so the host can go idle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /**
     * With a null intent, launch uses the launcher's intent. The activity's content is read on
     * each composition, so content the activity swaps later is picked up, and a null content draws
     * nothing.
     */
    private fun ComposeUiTest.start(intent: Intent? = null) = launch(intent).also { c ->
        shown = { c.get().content?.invoke() }
        setContent { shown() }
    }

    /**
     * Skips the device flow: the session carries a grant the hub itself issued for AppScopes, so
     * the app's calls to the hub are accepted.
     */
    private fun signIn() = app.container.sessions.signedIn(Session(hub.url, "ada", hub.grant("ada", AppScopes), AppScopes))

    /** The bar's (or rail's) destination [label]. */
    private fun ComposeUiTest.tab(label: String) = onAllNodesWithText(label).filter(isSelectable()).onFirst()

    /** Waits for [text] to show, then taps it. */
    private fun ComposeUiTest.tap(text: String) {
        // Substring matching, so the text also counts inside a longer label; this fails with
        // "timed out" after the default 15 seconds.
        idleUntil { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // A failed scroll is swallowed, so nodes outside any scrolling container are still
        // clicked.
        onAllNodesWithText(text, substring = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The Inbox item as drawn; its badge, drawn only, not read out, is the bar's one red. */
    private fun ComposeUiTest.inboxItem() = tab("Inbox").captureToImage().toAwtImage()
    /**
     * Every pixel as an ARGB int, row by row, so two images compare as equal lists.
     */
    private fun BufferedImage.pixels() = getRGB(0, 0, width, height, null, 0, width).toList()
    /**
     * Strongly red only: (200, 50, 50) counts, while (200, 120, 50) does not, because its green is
     * 100 or more.
     */
    private fun BufferedImage.badged() = pixels().any { Color(it).run { red > 150 && green < 100 && blue < 100 } }

    /**
     * With no shot name it only waits; otherwise the image goes under app/.
     */
    private fun ComposeUiTest.sees(text: String, shot: String? = null) {
        idleUntil { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        shot?.let { shot("app/$it") }
    }

    @Test
    fun signsInStaysSignedInAcrossARestartAndSignsOut() = runComposeUiTest(testTimeout = 3.minutes) {
        val first = start()
        onText("https://cyvavio.example").performTextReplacement(hub.url)
        onText("Sign in").performClick()
        // The hub records a device code once the app asks for one, so the code must exist before
        // it can be approved.
        idleUntil { hub.state.codes.isNotEmpty() }
        // last() takes the newest code if more than one was requested.
        hub.answerDevice(hub.state.codes.last().userCode)
        sees("Awaiting your review", "dashboard")
        // A restart: a new application and activity on the same preferences and Keystore.
        first.pause().stop().destroy()
        // onCreate runs again on the same application object, and a fresh activity follows, so
        // seeing the dashboard again shows the session outlived the first activity.
        app.onCreate()
        start()
        sees("Awaiting your review", "restarted")

        tab("Account").performClick()
        // AppScopes joined with ", " must match how the screen lists the scopes.
        for (line in listOf("ada", hub.url, AppScopes.joinToString(", "), "Hello, ada, from the native core", "Land alerts", "Second factor", "OxygenFlow runner", "Appearance")) {
            sees(line)
        }
        shot("app/account")
        onText("Hello, ada", substring = true).performScrollTo()
        shot("app/account-rows")
        // The token is taken before signing out, to check afterwards that the hub dropped it.
        val token = app.container.sessions.session.value!!.token
        tap("Sign out")
        sees("Sign out?")
        // The dialog is a layer of its own; the first root's image holds it over the screen.
        ImageIO.write(onAllNodes(isRoot()).onFirst().captureToImage().toAwtImage(), "png", File("/tmp/shots/app/sign-out.png"))
        // Two nodes now read exactly "Sign out"; onLast takes the later one, the dialog's
        // confirmation.
        onAllNodesWithText("Sign out").onLast().performClick()
        sees("Sign in", "signed-out")
        // The hub no longer holding the token shows that signing out revoked it there, not just
        // locally.
        assertFalse(token in hub.tokens)
    }

    @Test
    fun everyDestinationOpensFromTheBarAndEveryScreenFromWhereItIsOffered() = runComposeUiTest(testTimeout = 3.minutes) {
        signIn()
        start()
        // Each bar label is paired with text only its screen shows; a shot is named from the
        // lowercased label, e.g. bar-repositories.
        for ((label, shows) in listOf(
            "Repositories" to "The difference engine", "Flow" to "#13", "Projects" to "Roadmap", "Search" to "Issues and proposals",
            "Inbox" to "Gear ratio overflows", "Account" to "Hello, ada", "Dashboard" to "Awaiting your review",
        )) {
            tab(label).performClick()
            sees(shows, "bar-${label.lowercase()}")
        }
        // Then each deeper screen is reached from where it is offered: a repository's issue, a
        // Flow run, an Inbox proposal and a search hit.
        tab("Repositories").performClick()
        tap("The difference engine")
        tap("Issues")
        tap("Print tables")
        sees("Close issue", "issue-from-tab")
        tab("Flow").performClick()
        tap("#13")
        sees("Run #13", "run-from-flow")
        tab("Inbox").performClick()
        tap("Speed up the gears")
        sees("Land into main", "proposal-from-inbox")
        tab("Search").performClick()
        // The field is found by the text it first shows; after the replacement it is found by
        // "tables", and the IME action submits the search.
        onText("Issues and proposals").performTextReplacement("tables")
        onText("tables").performImeAction()
        tap("Print tables")
        sees("Close issue", "issue-from-search")
    }

    @Test
    fun theInboxBadgeCountsTheUnreadAndFallsAsTheyAreRead() = runComposeUiTest(testTimeout = 3.minutes) {
        signIn()
        start()
        sees("Awaiting your review")
        // settle runs inside the condition because the badge depends on work on the main looper,
        // so each retry lets that work advance.
        idleUntil { settle(); inboxItem().badged() }
        // The badge as first drawn; the later check needs the image to differ from this one.
        val three = inboxItem()
        shot("app/badge")
        tab("Inbox").performClick()
        tap("Gear ratio overflows")
        sees("Close issue")
        // Reading one item must change the badge image but leave it red: a lower count, not none.
        idleUntil { settle(); inboxItem().run { badged() && pixels() != three.pixels() } }
        shot("app/badge-2")
        onNodeWithContentDescription("Back").performClick()
        sees("2 unread")
        onNodeWithContentDescription("Mark all read").performClick()
        // With everything read, no strongly red pixel may remain.
        idleUntil { settle(); !inboxItem().badged() }
        shot("app/badge-read")
    }

    @Test
    fun aWidgetTapOpensItsScreenAlsoThroughTheSignIn() = runComposeUiTest(testTimeout = 3.minutes) {
        signIn()
        val widget = HubWidget()
        // place suspends, so it runs blocking on the test thread.
        runBlocking { widget.place(app) }
        // Draws the widget at 360 by 260 dp, with the application as Glance's LocalContext.
        shown = {
            CompositionLocalProvider(LocalContext provides app, LocalSize provides DpSize(360.dp, 260.dp)) {
                Box(Modifier.size(360.dp, 260.dp)) { widget.content?.invoke() }
            }
        }
        setContent { shown() }
        sees("Needs you", "widget")
        // The intent each tap starts is collected in order: taps[0] from the unread control,
        // taps[1] from the review, taps[2] from the issue.
        val taps = listOf("unread", "Review ada/engine", "Gear ratio overflows").map { what ->
            if (what == "unread") onNodeWithContentDescription(what, substring = true).performClick() else tap(what)
            // Takes the intent the tap started off Robolectric's queue.
            shadowOf(app).nextStartedActivity
        }
        // The first opens the app; the next reach it while it runs.
        val activity = launch(taps[0])
        shown = { activity.get().content?.invoke() }
        sees("Run 13 failed on main", "widget-inbox")
        // The issue tap reaches the running activity as a new intent.
        activity.newIntent(taps[2])
        sees("Assigned to ada", "widget-issue")
        runBlocking { app.container.sessions.signOut() }
        // Signed out, the proposal tap lands on Sign in; after signIn, the proposal it asked for
        // opens.
        activity.newIntent(taps[1])
        sees("Sign in", "widget-tap-while-signed-out")
        signIn()
        sees("Land into main", "widget-proposal-after-sign-in")
    }
}
