/*
 * Models one flow job read by kotlinx.serialization, deriving liveness and elapsed seconds from
 * its status and millisecond timestamps.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields take their defaults, so only name is required in the input.
 */
@Serializable
data class FlowJob(
    val name: String,
    val status: String = "queued",
    @SerialName("depends_on") val dependsOn: List<String> = emptyList(),
    val runner: String = "",
    @SerialName("exit_code") val exitCode: Long? = null,
    val error: String = "",
    @SerialName("started_ms") val startedMs: Long? = null,
    @SerialName("finished_ms") val finishedMs: Long? = null,
    @SerialName("log_lines") val logLines: Long = 0,
    val waiting: String = "",
    val approval: String = "",
) {
    /**
     * Any status other than these two counts as not live.
     */
    val live: Boolean get() = status == "queued" || status == "running"
    /** Still queued because an approval is pending. */
    val waitsForPerson: Boolean get() = status == "queued" && approval == "waiting"
    /**
     * Null before start; an unfinished job is measured to now, and the division truncates: started
     * 1000, finished 4500 gives 3.
     */
    fun seconds(now: Long = System.currentTimeMillis()): Long? = startedMs?.let {
        ((finishedMs ?: now) - it) / 1000
    }
}
