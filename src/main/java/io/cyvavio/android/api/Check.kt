package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A named check run with its status, summary and timing. */
@Serializable
data class Check(
    val name: String,
    val status: String = "queued",
    val summary: String = "",
    val url: String = "",
    @SerialName("started_ms") val startedMs: Long = 0,
    @SerialName("finished_ms") val finishedMs: Long? = null,
)
