package io.cyvavio.android.auth

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the signed-in session and reacts to revocation. When the hub rejects the
 * token, the session is forgotten and a notice is posted once. The API
 * instance is rebuilt whenever the session changes so the callback stays bound.
 */
class SessionManager(
    private val store: SessionStore,
    private val apiFactory: (Session, () -> Unit) -> HubApi,
) {
    /**
     * Starts from whatever the store holds, so a saved session survives a restart.
     */
    private val _session = MutableStateFlow(store.load())
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _ended = MutableStateFlow<String?>(null)
    val ended: StateFlow<String?> = _ended.asStateFlow()

    /**
     * The cache is keyed by the session it was built for, compared by data-class equality.
     */
    private var api: Pair<Session, HubApi>? = null

    /** The last hub used. */
    val lastHub: String? get() = store.lastHub

    /** The HubApi bound to the live session, (re)built whenever the session changed. */
    fun api(): HubApi? {
        val active = _session.value ?: return null
        // Reused only while the live session equals the cached one. Otherwise a new API is built
        // with a callback bound to this session.
        return api?.takeIf { it.first == active }?.second
            ?: apiFactory(active) { expired(active) }.also { api = active to it }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun signedIn(session: Session) {
        // Saved first: if save throws, neither the notice nor the live session changes.
        store.save(session)
        // A new sign-in clears any notice left from the previous session.
        _ended.value = null
        _session.value = session
    }

    /**
     * Remembers [hub] as the last hub used. The held session (and the API bound
     * to it) is untouched.
     */
    fun rememberHub(hub: String) {
        store.lastHub = hub
    }

    /** Revoke the token on the hub (best effort) and forget it locally. */
    suspend fun signOut(): SignOutResult {
        // May build an API only to make the revoke call.
        val current = api()
        val result =
            if (current == null) {
                SignOutResult.AlreadyGone   // no session held: there's no live token to revoke
            } else {
                try {
                    current.revokeToken()
                    SignOutResult.Revoked
                } catch (e: HubException.Http) {
                    // A 401 means the token is no longer live; any other HTTP error
                    // leaves it live on the hub.
                    if (e.status == 401) SignOutResult.AlreadyGone else SignOutResult.NotRevoked
                } catch (e: HubException) {
                    SignOutResult.NotRevoked
                }
            }
        // Local sign-out happens whatever the revoke outcome.
        forget()
        if (result == SignOutResult.NotRevoked) {
            _ended.value =
                "Signed out here, but the hub couldn't be reached to revoke the token. " +
                    "Revoke it on the hub under Settings, Tokens."
        }
        return result
    }

    /** Invoked through the API's callback; ignored once the session has changed. */
    private fun expired(session: Session) {
        // A late callback from an API built for an earlier session must not clear a newer one.
        if (_session.value != session) return   // already cleared
        forget()
        _ended.value =
            "Your sign-in to ${session.hub} has ended (the token was revoked or not used " +
                "for 90 days). Sign in again."
    }

    private fun forget() {
        // Cleared before null is published, so collectors reacting to null find the store already
        // empty.
        store.clear()
        api = null
        _session.value = null
    }

    fun dismissEnded() { _ended.value = null }
}
