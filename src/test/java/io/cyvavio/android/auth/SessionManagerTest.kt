/*
 * Checks how a session ends: signing out revokes the token on the hub and reports one of three
 * outcomes, a request answered 401 drops the session and tells the sign-in screen why, and the
 * Keystore-backed store keeps the token unreadable in preferences. Each test starts from the hub
 * and session manager made in the fields, and signIn() must run before anything reads
 * sessions.session.value.
 */
package io.cyvavio.android.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.api.HubException
import io.cyvavio.android.onText
import io.cyvavio.android.sessionManager
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.signin.SignInScreen
import io.cyvavio.android.ui.signin.SignInViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val hub = startHub()
    private val sessions = sessionManager()
    /**
     * Grants the account every app scope on the hub and hands the resulting session to the
     * manager, so later calls act as that account.
     */
    private fun signIn() = sessions.signedIn(Session(hub.url, "ada", hub.grant("ada", AppScopes), AppScopes))

    @Test
    fun signOutRevokesTheTokenAndForgetsIt() = runBlocking {
        signIn()
        val token = sessions.session.value!!.token
        assertEquals(SignOutResult.Revoked, sessions.signOut())
        assertFalse(token in hub.tokens)
        // A newly made manager sees no session either, so the sign-out did not only clear this
        // instance's memory.
        assertNull(sessionManager().session.value)
        assertEquals(SignOutResult.AlreadyGone, sessions.signOut())

        signIn()
        hub.tokens.clear()   // revoked elsewhere: the hub answers 401
        assertEquals(SignOutResult.AlreadyGone, sessions.signOut())
        // A token the hub no longer knows counts as a clean sign-out, so no ended message is left
        // for the sign-in screen.
        assertNull(sessions.ended.value)

        signIn()
        hub.stop()
        // With the hub stopped the revoke cannot reach it; the manager still signs out but leaves
        // a message telling the person to revoke the token by hand.
        assertEquals(SignOutResult.NotRevoked, sessions.signOut())
        assertTrue(sessions.ended.value!!.endsWith("Revoke it on the hub under Settings, Tokens."))
    }

    @Test
    fun aRequestAnswered401EndsTheSession() = runComposeUiTest {
        signIn()
        hub.tokens.clear()
        // The caller sees the 401 as HubException.Http, while the manager clears its session as a
        // side effect of the same call.
        val failure = runCatching { runBlocking { sessions.api()!!.user() } }.exceptionOrNull()
        assertEquals(401, (failure as HubException.Http).status)
        assertNull(sessions.session.value)
        // The view model's second argument throws if it is ever called, so the screen must render
        // without reaching it.
        setContent { SignInScreen(SignInViewModel(sessions, { error("unused") }, "", hub.url)) }
        onText("Your sign-in to ${hub.url} has ended", substring = true).assertIsDisplayed()
    }

    @Test
    fun theStoreKeepsTheTokenSealedAndTheLastHubThroughSignOut() {
        val app = RuntimeEnvironment.getApplication()
        val store = KeystoreSessionStore(app)
        val session = Session("https://hub.example", "ada", "cyv_secret", emptyList())
        store.save(session)
        store.lastHub = "https://hub.example"
        val prefs = app.getSharedPreferences("session", 0)
        // No stored preference value contains the raw token text.
        assertFalse(prefs.all.values.any { "cyv_secret" in it.toString() })
        assertEquals(session, KeystoreSessionStore(app).load())

        prefs.edit().putString("token", "AAAA").apply()   // tampered: it no longer opens
        // Overwriting the sealed token with bytes that do not open makes load() return null and
        // clear the stored hub, while lastHub survives for the next sign-in.
        assertNull(store.load())
        assertNull(prefs.getString("hub", null))
        assertEquals("https://hub.example", store.lastHub)
    }
}
