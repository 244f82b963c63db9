package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class LogLine(
    val seq: Long,
    val t: Long = 0,
    val stream: String = "stdout",
    val text: String = "",
)
