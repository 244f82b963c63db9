package io.cyvavio.android

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import hub.Hub
import keystore.AndroidKeyStoreProvider
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * The start: the app as Android starts it. Robolectric makes the Application the manifest names, then
 * MainActivity from the launcher's intent; the activity's content is shown in Compose's desktop test host, the
 * hub's address typed in and Sign in pressed, and once the hub has given its code to approve at /device, a
 * screenshot written to /tmp/shots/app/start.png.
 *
 *     mvn test -Dtest=Start                    # against the hub stand-in, started here
 *     mvn test -Dtest=Start -Dhub=https://localhost:PORT -Djavax.net.ssl.trustStore=… (and its password and type)
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class Start {
    companion object {
        /** As a phone has them before the app starts: the hub's certificate trusted, the Keystore in place. */
        @BeforeClass @JvmStatic fun platform() {
            if (System.getProperty("hub") == null) Hub.trust()
            AndroidKeyStoreProvider.install()
        }
    }

    @Test
    fun start() = runComposeUiTest {
        val hub = System.getProperty("hub") ?: startHub().url
        val activity = launch().get()
        // setup has already run onCreate, so the activity's content is expected to be set.
        setContent { activity.content!!() }
        onText("https://cyvavio.example").performTextReplacement(hub)
        onText("Sign in").performClick()
        idleUntil { onAllNodesWithText("Open the hub to approve").fetchSemanticsNodes().isNotEmpty() }
        shot("app/start")
    }
}

/** MainActivity started as the launcher starts it, or by [intent] (a widget tap's). */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    // Must run before the activity is built, since composing may add lifecycle entries.
    hostLifecycle()
    val app = RuntimeEnvironment.getApplication()
    // setup drives the activity through create, start and resume; with no intent the launcher's is
    // used.
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}
