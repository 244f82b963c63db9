/*
 * Checks device-code sign-in. The view model asks the hub for a code, the test approves or denies
 * it on the hub with answerDevice, and the session manager ends up holding a session or none. A
 * second session manager built afterwards shows that the session and the chosen hub address last
 * across a restart.
 */
package io.cyvavio.android.ui.signin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.cyvavio.android.answerDevice
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.api.HubDeviceAuth
import io.cyvavio.android.api.hubHttpClient
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.sessionManager
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    private val hub = startHub()
    private val sessions = sessionManager()
    /**
     * Each model gets a factory that builds device auth for whatever hub address was entered; the
     * last argument is the address the field starts with.
     */
    private fun viewModel() = SignInViewModel(sessions, { HubDeviceAuth(it, hubHttpClient()) }, "CyvaVio test", "https://cyvavio.example")

    /**
     * Waits for Approving and returns the code the user would enter on the hub; the cast fails if
     * the state moves on in between.
     */
    private fun SignInViewModel.code(): String {
        idleUntil { state.value is SignInState.Approving }
        return (state.value as SignInState.Approving).code.userCode
    }

    @Test
    fun signsInWithTheCodeApprovedOnTheHub() = runComposeUiTest {
        val vm = viewModel()
        setContent { SignInScreen(vm) }
        // The field is found by its starting text and replaced with the test hub's address.
        onText("https://cyvavio.example").performTextReplacement(hub.url)
        onText("Sign in").performClick()
        val code = vm.code()
        onText(code).assertIsDisplayed()
        onText("Open the hub to approve").assertIsDisplayed()
        shot("signin-code")
        hub.answerDevice(code)
        idleUntil { sessions.session.value != null }
        assertEquals("ada", sessions.session.value!!.username)
        assertEquals(AppScopes, sessions.session.value!!.scopes)
        // The next start offers the same hub and holds the same session.
        val next = sessionManager()
        assertEquals(sessions.session.value, next.session.value)
        // The factory is never called here. The model only reads the saved hub address, which
        // replaces the starting one.
        assertEquals(hub.url, SignInViewModel(next, { error("unused") }, "", "https://cyvavio.example").hub.value)
    }

    @Test
    fun refusedDeniedExpiredAndCancelledAttemptsSayWhy() = runComposeUiTest {
        val vm = viewModel()
        setContent { SignInScreen(vm) }
        // An empty address and a plain http address get the same refusal.
        for (typed in listOf("", "http://${hub.url.removePrefix("https://")}")) {
            vm.setHub(typed)
            onText("Sign in").performClick()
            onText("Enter the hub's HTTPS address, such as https://hub.example.").assertIsDisplayed()
        }
        vm.setHub(hub.url)
        onText("Sign in").performClick()
        hub.answerDevice(vm.code(), action = "deny")
        idleUntil { (vm.state.value as? SignInState.Idle)?.error != null }
        onText("The sign-in was denied on the web.").assertIsDisplayed()

        // Codes now last one second, so polling sees the code expire unapproved.
        hub.codeSeconds = 1
        onText("Sign in").performClick()
        vm.code()
        idleUntil { (vm.state.value as? SignInState.Idle)?.error != null }
        onText("The code expired before it was approved. Start again for a new one.").assertIsDisplayed()

        onText("Sign in").performClick()
        vm.code()
        onText("Cancel").performClick()
        // Cancelling returns to a fresh Idle with no error, and no session is stored.
        idleUntil { vm.state.value == SignInState.Idle() }
        onText("Sign in").assertIsDisplayed()
        assertEquals(null, sessions.session.value)
    }
}
