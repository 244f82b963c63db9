package io.cyvavio.android.auth

/** Outcome of [SessionManager.signOut] (revoke on the hub + forget locally). */
enum class SignOutResult {
    /** Token revoked on the hub and forgotten locally. */
    Revoked,

    /** No live token was left: no session was held, or the hub answered 401.
     * Signed out either way. */
    AlreadyGone,

    /** The revoke failed (a non-401 HTTP error or another hub error); the token may
     * still be valid on the hub and should be revoked under Settings, Tokens. */
    NotRevoked,
}
