/*
 * Drives the phone runner under Robolectric with the test playing the device and the system.
 * device() sets charging, battery temperature, thermal status and network on the shadows and
 * returns PhoneRunner's blocking reason. android() creates, starts and destroys RunnerService as
 * the app requests, and sees()/tap() call it on every poll while waiting for Compose text. The
 * composable held in `shown` is swapped between the activity's content and the widget, so one
 * setContent serves both. The hub certificate is trusted and the Keystore provider installed once
 * per class, before any test.
 */
package io.cyvavio.android.runner

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.os.BatteryManager
import android.os.PowerManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import hub.Hub
import io.cyvavio.android.CyvaVioApp
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.auth.Session
import io.cyvavio.android.idleUntil
import io.cyvavio.android.launch
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import io.cyvavio.android.widget.HubWidget
import io.cyvavio.android.widget.HubWidgetReceiver
import keystore.AndroidKeyStoreProvider
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The phone runner, from the account's card to the service Android runs, and the home-screen widget it redraws. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the widget's sky and health strip are drawn on a Canvas
class RunnerTest {
    companion object {
        @BeforeClass @JvmStatic fun platform() {
            Hub.trust()
            AndroidKeyStoreProvider.install()
        }
    }

    /**
     * A fresh hub for each test instance; its url and grant() feed every session made here.
     */
    private val hub = startHub()
    /**
     * The real application object, so its container's session manager is the one the UI reads.
     */
    private val app = RuntimeEnvironment.getApplication() as CyvaVioApp
    /**
     * Kept in Compose state so that reassigning it, as account() and show() do, recomposes the
     * existing content without another setContent call.
     */
    private var shown: @Composable () -> Unit by mutableStateOf({})
    /**
     * Null while no RunnerService is alive; android() creates it on the first start request and
     * clears it once the service is stopped.
     */
    private var service: ServiceController<RunnerService>? = null

    /** Sets the phone's shadows (charging, the battery's warmth, throttling, the network); answers what blocks the runner. */
    private fun device(charging: Boolean = true, tenths: Int = 300, thermal: Int = PowerManager.THERMAL_STATUS_NONE, unmetered: Boolean = true): String? {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(charging)
        // The temperature extra is in tenths of a degree: 300 is 30.0 °C and 401 is 40.1 °C, which
        // PhoneRunner reports as above its 40 °C limit.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths))
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(thermal)
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        // A new capabilities object on each call, so NOT_METERED is present only when unmetered is
        // true and nothing carries over from an earlier call.
        val caps = ShadowNetworkCapabilities.newInstance().also { if (unmetered) shadowOf(it).addCapability(NET_CAPABILITY_NOT_METERED) }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, caps)
        // Null means nothing blocks the runner; otherwise it is the reason text that also appears
        // on screen and in the notification.
        return PhoneRunner.blockedBy(app)
    }

    /** Android's part: the service the app starts is made and started; once stopped, it is ended. */
    private fun android() {
        // Takes one queued start request per call and reuses the live controller, so a repeated
        // start delivers a new command to the same service instead of making a second one.
        shadowOf(app).nextStartedService?.let { intent ->
            service = (service ?: Robolectric.buildService(RunnerService::class.java, intent).create()).apply { withIntent(intent).startCommand(0, 1) }
        }
        val running = service ?: return
        // The service is ended when it stopped itself or the app asked to stop it; clearing the
        // field makes the next start build a new one.
        if (shadowOf(running.get()).isStoppedBySelf || shadowOf(app).nextStoppedService != null) running.destroy().also { service = null }
    }

    /** Waits for [text], then shoots it. */
    private fun ComposeUiTest.sees(text: String, shot: String? = null) {
        // android() runs on every poll, so the service starts and stops the UI triggers are
        // carried out while waiting for the text.
        idleUntil { android(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling is best effort: runCatching ignores the failure for text that is not inside a
        // scrollable parent, and the shot is taken either way.
        shot?.let { runCatching { onAllNodesWithText(text, substring = true).onFirst().performScrollTo() }; shot("runner/$it") }
    }

    /**
     * Waits as sees() does, then clicks the first node whose text contains [text].
     */
    private fun ComposeUiTest.tap(text: String) = sees(text).also { onAllNodesWithText(text, substring = true).onFirst().performClick() }

    /** The app from its start (or from [intent]) on the account screen, with [scopes]. */
    private fun ComposeUiTest.account(scopes: List<String>, intent: Intent? = null) {
        // Signs in through the app's own session manager before launch, so the activity starts
        // already signed in.
        app.container.sessions.signedIn(Session(hub.url, "ada", hub.grant("ada", scopes), scopes))
        val activity = launch(intent)
        shown = { activity.get().content?.invoke() }
        setContent { shown() }
        // An intent already names the destination, as the widget's runner line does, so only a
        // plain start needs the Account tab tapped.
        if (intent == null) tap("Account")
    }

    /** The widget as the launcher shows it. */
    private fun show(widget: HubWidget) {
        // Supplies Glance's LocalContext and LocalSize as a launcher would, at a fixed 360 by 260
        // dp.
        shown = {
            CompositionLocalProvider(LocalContext provides app, LocalSize provides DpSize(360.dp, 260.dp)) {
                Box(Modifier.size(360.dp, 260.dp)) { widget.content?.invoke() }
            }
        }
    }

    /**
     * Reads the text of the notification posted with id 8, or null when none is posted; the tests
     * compare it with the runner's status lines.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8)
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun registersRunsLeavesOffChargeComesBackAfterARebootAndStops() = runComposeUiTest(testTimeout = 3.minutes) {
        // The widget is placed first so the runner has a widget to redraw when its state changes.
        val widget = HubWidget().also { runBlocking { it.place(app) } }
        device(charging = false)
        account(AppScopes)
        tap("Register this phone")
        sees("Not running: the phone is not on charge.", "waiting")
        // Registered while off charge, the runner is blocked, and the notification names the same
        // reason as the screen.
        assertEquals("Waiting: the phone is not on charge", notification())
        device(charging = true)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        sees("Running as android-robolectric: taking WASM jobs.", "running")
        // The notification text changes after the screen does, so it is polled rather than read
        // once.
        idleUntil { notification() == "Waiting for WASM jobs, on charge and Wi-Fi" }
        device(charging = false)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        sees("Not running: the phone is not on charge.", "left-off-charge")

        // A reboot: the process ends, the phone starts on charge, and the runner comes back as it was left on.
        service!!.destroy().also { service = null }
        PhoneRunner.set(PhoneRunner.State.Unregistered)
        device(charging = true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The runner redraws the widget; its runner line opens the app on the account.
        show(widget)
        sees("Waiting for jobs", "widget-runner")
        tap("Waiting for jobs")
        // Launches the activity with the intent the widget's line started, so account() skips the
        // tab tap and lands on the account.
        account(AppScopes, shadowOf(app).nextStartedActivity)
        sees("Running as android-robolectric: taking WASM jobs.", "resumed")
        // Off charge and straight back on: it serves again, its jobs polled by one watcher, not two.
        fun watchers() = Thread.getAllStackTraces().keys.filter { it.name == "oxygenflow-runner-jobs" }
        val before = watchers()
        device(charging = false)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        device(charging = true)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // Passes only when some watcher runs and none of those seen before the off-and-on cycle
        // remains, so the old watcher was ended rather than joined by a second.
        idleUntil { watchers().let { now -> now.isNotEmpty() && now.none(before::contains) } }
        tap("Deregister")
        sees("Registered as android-robolectric; not running.", "stopped")
        // Turned off by its owner, it stays off after the next reboot.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // One idle pass lets the boot broadcast be handled before checking that it started
        // nothing.
        idleUntil { true }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theWidgetAsksToSignInThenShowsThePersonsHubOnTheLaunchersUpdate() = runComposeUiTest(testTimeout = 3.minutes) {
        hub.state.runsMove = false
        val widget = HubWidget().also { runBlocking { it.place(app) } }
        show(widget)
        setContent { shown() }
        sees("Sign in to see your runs, inbox and reviews.", "widget-signed-out")
        app.container.sessions.signedIn(Session(hub.url, "ada", hub.grant("ada", AppScopes), AppScopes))
        // An update broadcast sent to the widget's receiver, as the launcher sends it, makes the
        // widget load data for the now signed-in session.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, HubWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        // The seed's: ada's latest runs, the review asked of her, the issue assigned to her, her unread notifications.
        for (line in listOf("ada/engine #15", "grace/compiler #7", "Needs you", "Review ada/engine #6: Speed up the gears",
            "ada/engine #1: Gear ratio overflows", "33% of the last 3 finished runs passed")) sees(line)
        // These counts are content descriptions on the widget rather than visible text, so they
        // are found by description.
        for (count in listOf("3 unread", "1 to review", "1 assigned")) onNodeWithContentDescription(count).assertExists()
        shot("runner/widget")
    }

    @Test
    fun aReadOnlySessionIsToldWhyItCannotOfferTheRunner() = runComposeUiTest(testTimeout = 3.minutes) {
        account(listOf("repo:read", "user:read"))
        // With only read scopes the screen names the missing repo:write, and the register button
        // stays disabled.
        sees("Sign in again to allow it: offering a runner needs repo:write.", "read-only")
        onAllNodesWithText("Register this phone").onFirst().assertIsNotEnabled()
    }

    @Test
    fun runsOnlyOnChargeCoolAndUnmetered() {
        // No UI here: each call resets all four conditions to their defaults except the one given,
        // so each assertion isolates a single blocker.
        assertEquals("the phone is not on charge", device(charging = false))
        assertEquals("the battery is warm (40.1 °C, above 40 °C)", device(tenths = 401))
        // 400 tenths is exactly 40 °C, which is not above the limit, so nothing blocks.
        assertNull(device(tenths = 400))
        assertEquals("the phone is warm (the system is throttling it)", device(thermal = PowerManager.THERMAL_STATUS_MODERATE))
        // Light throttling is tolerated; moderate throttling is where the runner is blocked.
        assertNull(device(thermal = PowerManager.THERMAL_STATUS_LIGHT))
        assertEquals("the phone is not on Wi-Fi (or another unmetered network)", device(unmetered = false))
    }
}
