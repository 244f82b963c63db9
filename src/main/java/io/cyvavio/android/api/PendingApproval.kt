package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// An approval request awaiting a decision, with the choices offered and its
// creation and expiry times in milliseconds.
@Serializable
data class PendingApproval(
    val id: String,
    val kind: String = "",
    val what: String = "",
    val choices: List<Long> = emptyList(),
    @SerialName("created_ms") val createdMs: Long = 0,
    @SerialName("expires_ms") val expiresMs: Long = 0,
)
