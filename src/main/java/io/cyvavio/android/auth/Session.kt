package io.cyvavio.android.auth

import io.cyvavio.android.api.AdminScope
import io.cyvavio.android.api.WriteScope

/** An authenticated session. [toString] redacts the token. */
data class Session(
    val hub: String,
    val username: String,
    val token: String,
    val scopes: List<String> = emptyList(),
) {
    /** An empty scope list grants everything. */
    val canWrite: Boolean get() = scopes.isEmpty() || scopes.contains(WriteScope)
    /**
     * Same rule as canWrite: an empty scope list also allows creating.
     */
    val canCreate: Boolean get() = scopes.isEmpty() || scopes.contains(AdminScope)

    /**
     * Replaces the generated toString so logged sessions never show the token.
     */
    override fun toString(): String = "Session(hub=$hub, username=$username, scopes=$scopes, token=<redacted>)"
}
