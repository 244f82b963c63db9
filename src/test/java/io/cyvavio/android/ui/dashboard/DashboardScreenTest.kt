/*
 * Drives the dashboard against a seeded test hub. After one repository is created, the screen must
 * greet the person by the hour, count their repositories and order them newest first, list what
 * waits on them, and carry activity for the sky. The hour is injected into the view model so the
 * greeting is fixed. The greeting rule is also checked on its own at the hour boundaries.
 */
package io.cyvavio.android.ui.dashboard

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.api.Visibility
import io.cyvavio.android.auth.Session
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.show
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.common.Load
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    /**
     * A new hub for each test instance; this also creates the directory the screenshots go to.
     */
    private val hub = startHub().also { java.io.File("/tmp/shots/dashboard").mkdirs() }

    @Test
    fun showsThePersonTheirRepositoriesNewestFirstAndTheirSky() = runComposeUiTest {
        // Animations off, as a phone can have them: the sky holds still, so the host can go idle.
        android.provider.Settings.Global.putFloat(org.robolectric.RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val api = hub.api("ada")
        // Created before the model is built, so it is the newest of the two repositories the
        // header counts.
        runBlocking { api.createRepository("ada", "loom", "Weaves patterns", Visibility.Public) }
        // Hour 9 fixes the greeting to the morning one.
        val vm = DashboardViewModel(api, Session(hub.url, "ada", "unused"), hourOfDay = { 9 })
        show { DashboardScreen(vm, {}, {}, {}, {}, {}, {}) }
        idleUntil { vm.state.value is Load.Ready }
        onText("Good morning, Ada Lovelace").assertIsDisplayed()
        onText("Your repositories · 2").assertIsDisplayed()
        // What needs the person: a review asked of them, a proposal they can land, an issue assigned to them.
        for (needed in listOf("Awaiting your review", "Speed up the gears", "Ready to land", "Add the mill", "Assigned to you", "Gear ratio overflows")) {
            onText(needed).assertIsDisplayed()
        }
        val dashboard = vm.state.value.valueOrNull!!
        // Newest first: the repository created just now comes before the seeded one.
        assertEquals(listOf("ada/loom", "ada/engine"), dashboard.recent.map { it.slug })
        assertEquals(true, dashboard.sky!!.events.isNotEmpty())
        shot("dashboard/dashboard")
    }

    @Test
    fun greetsByTheHour() {
        // The tested hours put the switches between 4 and 5, 11 and 12, and 17 and 18: 4 and 18
        // are evening, 5 and 11 morning, 12 and 17 afternoon.
        val said = listOf(4, 5, 11, 12, 17, 18).map { DashboardViewModel.greeting(it, "Ada").substringBefore(',') }
        assertEquals(listOf("Good evening", "Good morning", "Good morning", "Good afternoon", "Good afternoon", "Good evening"), said)
    }
}
