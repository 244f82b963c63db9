package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The token the device flow ends with; [toString] redacts it. */
@Serializable
data class TokenGrant(
    @SerialName("access_token") val accessToken: String,
    val username: String = "",
    val scopes: List<String> = emptyList(),
) {
    override fun toString(): String = "TokenGrant(username=$username, scopes=$scopes, accessToken=<redacted>)"
}
