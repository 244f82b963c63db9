/*
 * Models one change's full detail for kotlinx.serialization, pairing its summary with body text,
 * bookmark and tag names, and files.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only change is required; the other fields fall back to empty values when absent from the
 * serialized form.
 */
@Serializable
data class ChangeDetail(
    val change: ChangeSummary,
    val body: String = "",
    @SerialName("in_bookmarks") val inBookmarks: List<String> = emptyList(),
    @SerialName("in_tags") val inTags: List<String> = emptyList(),
    val files: List<FileChange> = emptyList(),
)
