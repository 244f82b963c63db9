package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** One file of a change or proposal, with its diff; [from] is a renamed file's old path. */
@Serializable
data class FileChange(
    val path: String,
    val kind: String = "modified",
    val from: String? = null,
    val added: Int = 0,
    val removed: Int = 0,
    val lines: List<DiffLine> = emptyList(),
    val truncated: Boolean = false,
)
