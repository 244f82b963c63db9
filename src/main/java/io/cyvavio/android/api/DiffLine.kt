package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** One line of a diff. */
@Serializable
data class DiffLine(
    val kind: String = "context",
    val old: Int? = null,
    val new: Int? = null,
    val text: String = "",
)
