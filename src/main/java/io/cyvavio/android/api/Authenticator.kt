package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `this` is a Kotlin keyword; the field is `isThis` over the same JSON key
 *  via @SerialName. */
@Serializable
data class Authenticator(
    val id: Long,
    val name: String = "",
    @SerialName("created_ms") val createdMs: Long = 0,
    @SerialName("last_used_ms") val lastUsedMs: Long = 0,
    @SerialName("this") val isThis: Boolean = false,
)
