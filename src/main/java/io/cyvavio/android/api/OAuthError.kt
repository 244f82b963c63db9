package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An OAuth error body (RFC 6749, 8628). */
@Serializable
data class OAuthError(
    val error: String = "",
    @SerialName("error_description") val description: String = "",
)
