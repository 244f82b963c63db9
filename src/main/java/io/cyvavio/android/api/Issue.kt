/*
 * Decodes the hub's issue JSON, with defaults for the fields the hub leaves out.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Issue(
    val number: Long,
    val title: String,
    val body: String = "",
    val author: String = "",
    val state: String = "open",
    val reason: String = "",
    val pinned: Boolean = false,
    val assignees: List<String> = emptyList(),
    val labels: List<Label> = emptyList(),
    /** How many comments the issue has. */
    val comments: Int = 0,
    @SerialName("created_ms") val createdMs: Long = 0,
    @SerialName("closed_ms") val closedMs: Long? = null,
    @SerialName("updated_ms") val updatedMs: Long = 0,
) {
    /**
     * Only the exact state "open" counts; "closed" or any other string, even "Open", reads as not
     * open.
     */
    val isOpen: Boolean get() = state == "open"
}
