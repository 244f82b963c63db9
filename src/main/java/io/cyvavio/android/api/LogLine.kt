package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/**
 * Only seq is required; a missing stream decodes as stdout.
 */
@Serializable
data class LogLine(
    val seq: Long,
    val t: Long = 0,
    val stream: String = "stdout",
    val text: String = "",
    /** 1 an error, 2 a warning, 3 a muted line, else plain output. */
    val kind: Int = 0,
)
