/*
 * Exercises the phone as a second factor: enrolling with a TOTP code, approving a browser sign-in
 * by tapping the shown number and passing the biometric prompt, and the hub's checks on
 * signatures. The top-level helpers set up the platform, start the app signed in with a secure
 * screen lock, tap and capture screens, and play the person's answer to the prompt. On confirm,
 * the Keystore is marked as confirmed before the prompt reports success, so the key can sign when
 * the app's callback runs. Web sign-ins are posted straight to the hub to create the approvals the
 * phone then picks up.
 */
package io.cyvavio.android.secondfactor

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.*
import hub.Hub
import hub.totp
import io.cyvavio.android.*
import io.cyvavio.android.api.AppScopes
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.hubHttpClient
import io.cyvavio.android.auth.Session
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import javax.imageio.ImageIO
import keystore.AndroidKeyStoreProvider
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** As a phone has them before the app starts: the hub's certificate trusted, the Keystore in place. */
fun trustAndKeystore() {
    Hub.trust()
    AndroidKeyStoreProvider.install()
}

/** The phone as its person has it: a screen lock set, signed in as ada; the app started, at [tab]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startAt(hub: Hub, tab: String): CyvaVioApp {
    val app = RuntimeEnvironment.getApplication() as CyvaVioApp
    // Marks the device as having a secure lock screen; without it PhoneKey.create() throws
    // KeyStoreNotProtected, as a later test checks.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    app.container.sessions.signedIn(Session(hub.url, "ada", hub.grant("ada", AppScopes), AppScopes))
    val activity = launch().get()
    setContent { activity.content!!() }
    tap(tab)
    return app
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) {
    idleUntil { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // Scrolling is tried and its failure ignored, since not every matched node sits in a
    // scrollable parent.
    onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
}

/** Waits for [text]; then writes the screen, dialogs over it, to /tmp/shots/secondfactor/[shot].png. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.sees(text: String, shot: String) {
    idleUntil { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // parentFile.mkdirs() creates the shot folder on first use, so the write does not fail on a
    // clean machine.
    ImageIO.write(onAllNodes(isRoot()).onFirst().captureToImage().toAwtImage(), "png", File("/tmp/shots/secondfactor/$shot.png").apply { parentFile.mkdirs() })
}

/** The person answers the system's prompt: confirms it (the Keystore is told, as the system tells it) or cancels. */
fun answerPrompt(confirm: Boolean) {
    idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
    // Cancelling reports the user-cancelled error and never marks the Keystore as confirmed, so
    // the key cannot sign.
    if (!confirm) return ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
    AndroidKeyStoreProvider.confirmed()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SecondFactorTest {
    companion object {
        @BeforeClass @JvmStatic fun platform() = trustAndKeystore()
    }

    private val hub = startHub()
    /**
     * Recomputed from the account's TOTP secret on every read, so each use gets the code for the
     * current time step.
     */
    private val code get() = totp(hub.person("ada")!!.totp!!)

    /** Ada signs in on the hub's web page; the page the browser then shows. */
    private fun webSignIn() = hubHttpClient().newCall(
        Request.Builder().url("${hub.url}/login").post(FormBody.Builder().add("person", "ada").build()).build(),
    ).execute().use { it.body!!.string() }

    @Test
    fun usesThisPhoneAsTheSecondFactorAndRemovesIt() = runComposeUiTest(testTimeout = 3.minutes) {
        startAt(hub, "Account")
        tap("Use this phone")
        onText("Code").performTextReplacement("123456")
        // A made-up code is refused first, leaving the enroll form in place for the real code.
        tap("Enroll")
        sees("The hub refused the code", "wrong-code")
        onText("Code").performTextReplacement(code)
        tap("Enroll")
        sees("This phone approves your sign-ins", "enrolled")
        // The enrolled phone is tied to the very grant behind the app's current token, compared by
        // identity.
        assertTrue(hub.state.phones.single().grant === hub.tokens[app().container.sessions.session.value!!.token])
        tap("Remove this phone")
        sees("Use this phone", "removed")
        // Removal clears both the hub's record of the phone and the local key.
        assertTrue(hub.state.phones.isEmpty() && !PhoneKey.exists())
    }

    @Test
    fun approvesASignInWithTheNumberAndTheFingerprintOrRefusesIt() = runComposeUiTest(testTimeout = 3.minutes) {
        val app = startAt(hub, "Account")
        // Enrolls through the API with a freshly created key, skipping the enroll screen.
        runBlocking { app.container.sessions.api()!!.addAuthenticator(PhoneKey.create(), code) }
        // The sign-in page shows the number to pick in bold; the regex takes its digits.
        val number = Regex("<b>(\\d+)</b>").find(webSignIn())!!.groupValues[1]
        val approval = hub.state.approvals.single()
        mainClock.advanceTimeBy(30_000) // the sheet looks again
        sees("Is this you signing in?", "approval")
        tap(number)
        answerPrompt(confirm = false)
        toasted("Not approved: the phone's check did not finish.")
        // A cancelled prompt leaves the approval pending, so the same number can be tapped again.
        assertEquals("pending", approval.state)
        tap(number)
        answerPrompt(confirm = true)
        toasted("Approved: the browser is signing in.")
        // The approval is accepted together with a non-empty signature from the phone's key.
        assertTrue(approval.state == "approved" && approval.signature.isNotEmpty())
        webSignIn()
        mainClock.advanceTimeBy(30_000)
        sees("Is this you signing in?", "approval-again")
        tap("Not me")
        toasted("Refused. If that was not you, change your password.")
        assertEquals("denied", hub.state.approvals.last().state)
    }

    @Test
    fun theHubTakesOnlyThisPhonesSignatureOfTheShownNumberAndNeedsTwoFactorOn() = runBlocking {
        val api = hub.api()
        // Two EC P-256 key pairs: one enrolled as the phone, one never enrolled whose signatures
        // the hub must turn away.
        val (phone, other) = List(2) { KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair() }
        api.addAuthenticator(phone.public.encoded.toHex(), code)
        webSignIn()
        val a = api.approvals().single()
        val shown = hub.state.approvals.single().number
        fun signed(key: PrivateKey, n: Long) = Signature.getInstance("SHA256withECDSA")
            .run { initSign(key); update(ApprovalMessage.of(a.id, n, true)); sign().toHex() }
        // A valid signature from a key that was never enrolled is answered 403.
        val refused = runCatching { api.answerApproval(a.id, true, shown, signed(other.private, shown)) }.exceptionOrNull()
        assertEquals(403, (refused as HubException.Http).status)
        val wrong = a.choices.first { it != shown }
        // A correct signature over a number that was not shown is not an error: the hub answers
        // and marks the approval refused.
        assertEquals("refused", api.answerApproval(a.id, true, wrong, signed(phone.private, wrong)).state)
        // Without two-factor sign-in on the hub there is nothing to add a phone to; without a screen lock, no key.
        assertTrue(runCatching { hub.api("grace").enroll(phone.public.encoded.toHex(), code) }.exceptionOrNull() is KeysMissing)
        // No lock screen was set in this test, so the Keystore refuses to make the phone key.
        assertTrue(runCatching { PhoneKey.create() }.exceptionOrNull() is KeyStoreNotProtected)
    }

    @Test
    fun aSignatureThatFailsIsSaidAndTheRequestStaysToAnswer() {
        val api = hub.api()
        val phone = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        runBlocking { api.addAuthenticator(phone.public.encoded.toHex(), code) }
        webSignIn()
        val vm = ApprovalsViewModel(api)
        runBlocking { vm.check() }
        val a = vm.waiting.value!!
        // approve takes the signing step as a function; one that throws shows how a signing
        // failure reaches said with its message after "Not approved: ".
        vm.approve(a, a.choices.first()) { throw SignatureException("Key user not authenticated") }
        idleUntil { vm.said.value != null }
        assertEquals("Not approved: Key user not authenticated", vm.said.value)
        // The failed approval stays the waiting one, so it can still be answered.
        assertEquals(a, vm.waiting.value)
    }

    /**
     * waitForIdle inside each poll lets the main-thread work that posts the toast run before the
     * check.
     */
    private fun ComposeUiTest.toasted(text: String) = idleUntil { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun app() = RuntimeEnvironment.getApplication() as CyvaVioApp
}
