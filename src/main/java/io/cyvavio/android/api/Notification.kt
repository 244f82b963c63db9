package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One inbox entry; [url] is the hub page it is about. */
@Serializable
data class Notification(
    val id: Long,
    val kind: String = "",
    val title: String = "",
    val actor: String = "",
    val read: Boolean = false,
    @SerialName("at_ms") val atMs: Long = 0,
    val url: String = "",
)
