/*
 * Serializable issue summary identified by repository and number.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only repository and number; updatedMs maps to the updated_ms key.
 */
@Serializable
data class IssueBrief(
    val repository: String,
    val number: Long,
    val title: String = "",
    @SerialName("updated_ms") val updatedMs: Long = 0,
    val url: String = "",
)
