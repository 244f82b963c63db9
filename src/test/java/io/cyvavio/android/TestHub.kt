package io.cyvavio.android

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import hub.Hub
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.theme.CyvaVioTheme
import io.cyvavio.android.api.HubClient
import io.cyvavio.android.api.hubHttpClient
import io.cyvavio.android.auth.KeystoreSessionStore
import io.cyvavio.android.auth.SessionManager
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import keystore.AndroidKeyStoreProvider
import okhttp3.FormBody
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The hub stand-in on its example seed, trusted by this JVM, with the device's Keystore in place. */
fun startHub(port: Int = 0): Hub {
    hostLifecycle()
    Hub.trust()
    AndroidKeyStoreProvider.install()
    // The seed path is relative to the working directory the tests run in.
    return Hub(File("stubs/hub/seed.json").readText(), port)
}

/**
 * Compose's desktop lifecycle takes the thread of Dispatchers.Main as the main thread and asks it by running a
 * task there. Here Dispatchers.Main is Android's main looper, run by the test's thread, which waits while Compose
 * composes on AWT's: the question would never be answered. The host tells the check that there is no such
 * dispatcher to ask, so entries made while composing (a NavHost's) are not held up.
 */
fun hostLifecycle() {
    // Reading the lazy value installs the event queue once, before the flag is changed.
    uiLooper
    // The flag is private and static, so it is set through reflection for the whole JVM.
    Class.forName("androidx.lifecycle.MainDispatcherChecker").getDeclaredField("isMainDispatcherAvailable")
        .run { isAccessible = true; setBoolean(null, false) }
}

/** Compose composes on AWT's thread here, which AWT may end and start again; on a phone that is the UI thread, with a Looper (a Toast needs one). */
private val uiLooper by lazy {
    Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
        // The Looper is prepared on the dispatching thread the first time it dispatches, so a
        // thread AWT starts again also gets one.
        override fun dispatchEvent(event: AWTEvent) = super.dispatchEvent(event.also { if (Looper.myLooper() == null) Looper.prepare() })
    })
}

/** The hub's API as [person] signed in with [scopes] sees it. */
fun Hub.api(person: String = "ada", scopes: List<String> = AppScopes): HubApi =
    HubClient(url, grant(person, scopes), hubHttpClient())

/** The app's session manager over its own store, as the app builds it. */
fun sessionManager() = SessionManager(KeystoreSessionStore(RuntimeEnvironment.getApplication())) { session, onUnauthorized ->
    HubClient(session.hub, session.token, hubHttpClient(), onUnauthorized)
}

/** Answers the hub's `/device` form as a person does in the browser. */
fun Hub.answerDevice(userCode: String, action: String = "approve", scopes: String = "") {
    val form = FormBody.Builder().add("user_code", userCode).add("action", action).add("scopes", scopes).build()
    // check throws on any non-2xx answer; use closes the response either way.
    hubHttpClient().newCall(Request.Builder().url("$url/device").post(form).build()).execute().use { check(it.isSuccessful) }
}

/**
 * Runs Android's main looper, where the view models and the lifecycle-aware collection run, and
 * lets Compose catch up, until both are idle.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle() = repeat(3) {
    // Work done in one may queue more in the other, so three rounds are run rather than one.
    shadowOf(Looper.getMainLooper()).idle()
    waitForIdle()
}

/** The node showing [text], once the app has settled. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.onText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    settle()
    return onNodeWithText(text, substring)
}

/** Runs the main looper (and its clock) until [condition] holds. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The deadline is wall-clock. The condition is checked first, so one already true returns at
    // once; one never true fails with "timed out" after about 15 seconds.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves the looper's clock 100 ms, then sleeps 10 ms so other threads can
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** Shows [content] as the app does: in its theme, with the application as its Context. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) { CyvaVioTheme(content = content) }
}

/** Writes what the screen shows to /tmp/shots/<name>.png, to be looked at. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shot(name: String) {
    // Creates the folder first: shot("app/start") writes /tmp/shots/app/start.png.
    File("/tmp/shots/$name.png").parentFile.mkdirs()
    ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("/tmp/shots/$name.png"))
}
