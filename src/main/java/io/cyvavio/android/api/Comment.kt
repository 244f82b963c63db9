package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A comment with its author, body and creation time. */
@Serializable
data class Comment(
    val id: Long = 0,
    val author: String = "",
    val body: String = "",
    @SerialName("created_ms") val createdMs: Long = 0,
)
