/*
 * Declares the persistence SessionManager uses: one saved session, read at construction, and a
 * separately kept last hub.
 */
package io.cyvavio.android.auth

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

/** Persistence for the session token + the last hub used. */
interface SessionStore {
    /**
     * Seeds SessionManager's session flow; null starts it signed out.
     */
    fun load(): Session?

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
    /**
     * SessionManager saves before publishing the session, so a throw here leaves its state
     * unchanged.
     */
    fun save(session: Session)
    /**
     * Called on sign-out and on token expiry.
     */
    fun clear()
    var lastHub: String?
}
