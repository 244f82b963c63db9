/*
 * Serializable record needing only by; whenMs maps to JSON key when_ms, defaulting to 0.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Landed(
    val by: String,
    val via: String = "",
    @SerialName("when_ms") val whenMs: Long = 0,
)
