/*
 * Checks the inbox against a seeded test hub. Opening a notification passes its link to the caller
 * and marks it read, and Mark all read clears the rest. unreadOnHub counts the person's unread
 * items on the hub itself, under its lock, so each step is confirmed where it is stored and not
 * only on screen. The second test stops the hub to show that a failed mark leaves the count as it
 * was and raises a message.
 */
package io.cyvavio.android.ui.inbox

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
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
class InboxScreenTest {
    private val hub = startHub()
    private fun unreadOnHub() = synchronized(hub.state) { hub.person("ada")!!.inbox.count { !it.read } }

    @Test
    fun opensANotificationMarkingItReadThenMarksAllRead() = runComposeUiTest {
        val opened = mutableListOf<String>()
        val vm = InboxViewModel(hub.api())
        show { InboxScreen(vm) { opened += it } }
        idleUntil { vm.state.value.valueOrNull != null }
        onText("3 unread").assertIsDisplayed()
        shot("inbox/inbox")
        onText("Speed up the gears").performClick()
        idleUntil { unreadOnHub() == 2 }
        // The callback receives the notification's full hub URL, not a route.
        assertEquals(listOf("${hub.url}/ada/engine/proposal/6"), opened)
        onText("2 unread").assertIsDisplayed()
        onNodeWithContentDescription("Mark all read").performClick()
        idleUntil { unreadOnHub() == 0 }
        settle()
        // Once everything is read, no label mentions unread.
        onAllNodesWithText("unread", substring = true).assertCountEquals(0)
        shot("inbox/inbox-read")
    }

    @Test
    fun marksTheHubRefusesAreRolledBackAndSaid() = runComposeUiTest {
        val vm = InboxViewModel(hub.api())
        show { InboxScreen(vm) {} }
        idleUntil { vm.state.value.valueOrNull != null }
        onText("3 unread").assertIsDisplayed()
        // With the hub down, every mark below fails.
        hub.stop()
        onText("Gear ratio overflows").performClick()
        idleUntil { vm.message.value != null }
        onText("Couldn't mark it read", substring = true).assertIsDisplayed()
        // After the failed mark, the count is back at three.
        onText("3 unread").assertIsDisplayed()
        // Clears the message, so the next wait sees a new one and not this one.
        vm.messageShown()
        vm.markAllRead()
        idleUntil { vm.message.value != null }
        onText("3 unread").assertIsDisplayed()
        // The hub still holds all three unread, so nothing was written.
        assertEquals(3, unreadOnHub())
    }
}
