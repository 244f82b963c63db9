package io.cyvavio.android.secondfactor

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import io.cyvavio.android.api.Authenticator
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This phone's own key for the second factor: an EC P-256 key in the Android Keystore that only signs
 * after the person's fingerprint, face or PIN. The hub holds its public half.
 */
object PhoneKey {
    private const val ALIAS = "cyvavio.second-factor"

    private fun keys(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun key(): PrivateKey? = keys().getKey(ALIAS, null) as? PrivateKey

    fun exists(): Boolean = keys().containsAlias(ALIAS)

    /** Makes a new key, in place of any old one, and returns its public half (X.509, hex). */
    fun create(): String {
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            .build()
        val pair = try {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply { initialize(spec) }.generateKeyPair()
        } catch (e: InvalidAlgorithmParameterException) {
            // The Keystore refuses keys that need the person when the phone has no screen lock.
            throw KeyStoreNotProtected("This phone could not make a key: ${e.message}. A screen lock is needed.")
        }
        return pair.public.encoded.toHex()
    }

    /** Forgets the key; true when none is left. */
    fun delete(): Boolean {
        keys().deleteEntry(ALIAS)
        return !exists()
    }

    /** Drops a key that can no longer sign (the screen lock was removed or changed), so [exists] tells the truth. */
    fun refresh() {
        val key = key() ?: return
        try {
            Signature.getInstance("SHA256withECDSA").initSign(key)
        } catch (e: KeyPermanentlyInvalidatedException) {
            delete()
        }
    }

    /** Signs [bytes] once the person confirms in the system's prompt; null when there is no key or it was not confirmed. */
    suspend fun sign(context: Context, title: String, subtitle: String, bytes: ByteArray): ByteArray? {
        val signature = try {
            Signature.getInstance("SHA256withECDSA").apply { initSign(key() ?: return null) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            return null
        }
        val prompt = BiometricPrompt.Builder(context).setTitle(title).setSubtitle(subtitle)
            .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL).build()
        val confirmed = suspendCancellableCoroutine { done ->
            val cancel = CancellationSignal()
            done.invokeOnCancellation { cancel.cancel() }
            prompt.authenticate(BiometricPrompt.CryptoObject(signature), cancel, context.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = done.resume(true)
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = done.resume(false)
                })
        }
        return if (confirmed) signature.run { update(bytes); sign() } else null
    }
}

/** The phone has no screen lock, so it cannot keep a key that needs the person. */
class KeyStoreNotProtected(message: String) : Exception(message)

/** The hub has no second factor to add this phone to: two-factor sign-in is off there. */
class KeysMissing(message: String = "Two-factor sign-in is off on the hub") : Exception(message)

/** Adds this phone's [publicKey] on the hub with the person's [code]; the hub's 409 (two-factor sign-in off) is [KeysMissing]. */
internal suspend fun HubApi.enroll(publicKey: String, code: String): Authenticator = try {
    addAuthenticator(publicKey, code)
} catch (e: HubException.Http) {
    throw if (e.status == 409) KeysMissing() else e
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
