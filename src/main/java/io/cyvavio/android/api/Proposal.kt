/*
 * Holds one proposal decoded by kotlinx.serialization. Every field except number and title has a
 * default, so payloads missing them still decode, and SerialName maps snake_case keys onto the
 * properties.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Proposal(
    val number: Long,
    val title: String,
    val body: String = "",
    val author: String = "",
    /** A "draft" proposal also counts as open. */
    val state: String = "open",
    val target: String = "main",
    val changes: List<ProposalChange> = emptyList(),
    val conflicted: Boolean = false,
    val approvals: List<Approval> = emptyList(),
    val landable: Boolean = false,
    val blockers: List<String> = emptyList(),
    @SerialName("created_ms") val createdMs: Long = 0,
    @SerialName("updated_ms") val updatedMs: Long = 0,
    val url: String = "",
    val landed: Landed? = null,
    @SerialName("auto_land") val autoLand: String? = null,
    @SerialName("requested_reviewers") val requestedReviewers: List<String> = emptyList(),
    val labels: List<Label> = emptyList(),
) {
    /**
     * A state of "draft" or "open" gives true. Any other string, including an unrecognised one,
     * gives false.
     */
    val isOpen: Boolean get() = state == "open" || state == "draft"
    val isDraft: Boolean get() = state == "draft"
}
