/*
 * Describes one flow run decoded from JSON, mapping snake_case keys to properties and deriving
 * whether it is unfinished.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only number is required; an absent status decodes as queued, so live is true.
 */
@Serializable
data class FlowRun(
    val number: Long,
    val bookmark: String = "",
    val status: String = "queued",
    val trigger: String = "",
    val actor: String = "",
    val error: String = "",
    @SerialName("created_ms") val createdMs: Long = 0,
    @SerialName("finished_ms") val finishedMs: Long? = null,
    val url: String = "",
    @SerialName("queue_position") val queuePosition: Long? = null,
    val jobs: List<FlowJob> = emptyList(),
) {
    /** True while the run is still queued or running. */
    val live get() = status == "queued" || status == "running"
}
