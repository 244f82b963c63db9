package io.cyvavio.android.update

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.answerDevice
import io.cyvavio.android.idleUntil
import io.cyvavio.android.launch
import io.cyvavio.android.onText
import io.cyvavio.android.secondfactor.trustAndKeystore
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateCardTest {
    companion object {
        /** The JVM trusts the hub stand-in, and the Keystore is in place, before Android makes the app. */
        @BeforeClass @JvmStatic fun platform() = trustAndKeystore()
    }

    /** The stand-in as the release hub: on 443, its name pointed here by the build's hosts file (stubs/hub/hosts). */
    private val hub = startHub(443)

    @Test
    fun signedInToTheReleaseHubAccountOffersTheNewerReleaseElseShowsTheInstalledVersion() = runComposeUiTest(testTimeout = 3.minutes) {
        val activity = launch()
        setContent { activity.get().content!!() }
        // The sign-in screen's hub is the release hub, as it comes.
        onText("Sign in").performClick()
        // Waits for the app to ask for a code, then approves the newest one.
        idleUntil { hub.state.codes.isNotEmpty() }
        hub.answerDevice(hub.state.codes.last().userCode)
        // Account appears only once signed in; isSelectable picks the navigation item.
        idleUntil { onAllNodesWithText("Account").filter(isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Account").filter(isSelectable()).onFirst().performClick()

        // Installed 1.0.0; published: 1.1.0, a 1.2.0-rc1 prerelease and "nightly", each with an .apk.
        idleUntil { onAllNodesWithText("Version 1.1.0 is out").fetchSemanticsNodes().isNotEmpty() }
        onText("Version 1.1.0 is out").performScrollTo().assertIsDisplayed()
        shot("update/update-found")
        onText("Download").performClick()
        // The download is handed to another app as an ACTION_VIEW intent, which Robolectric
        // records instead of starting.
        val opened = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${hub.url}/hubmaker/cyvavio-android/releases/download/1.1.0/cyvavio-1.1.0.apk", opened.dataString)

        // Checked again each time the app comes back: with 1.1.0 gone, the installed version.
        synchronized(hub.state) { hub.state.repos.first { it.repository.name == APP_REPO }.releases.removeIf { it.tag == "1.1.0" } }
        activity.pause().resume()
        // Once 1.1.0 is gone nothing is offered: neither 1.2.0-rc1 nor nightly takes its place.
        idleUntil { onAllNodesWithText("is out", substring = true).fetchSemanticsNodes().isEmpty() }
        onText("1.0.0").assertIsDisplayed()
        shot("update/update-none")
        // Stops the hub so port 443 is free for the next one started there.
        hub.stop()
    }
}
