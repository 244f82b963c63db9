package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An organization of the user, with the user's role in it. */
@Serializable
data class UserOrg(
    val name: String,
    @SerialName("display_name") val displayName: String = "",
    val role: String = "",
)
