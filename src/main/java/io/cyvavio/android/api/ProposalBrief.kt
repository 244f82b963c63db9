/*
 * Holds one proposal's summary as decoded from JSON, using defaults for missing keys, and splits
 * the repository path into owner and name.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A patch proposal in a summary list. */
@Serializable
data class ProposalBrief(
    val repository: String,
    val number: Long,
    val title: String = "",
    val author: String = "",
    val state: String = "open",
    val conflicted: Boolean = false,
    @SerialName("updated_ms") val updatedMs: Long = 0,
    val url: String = "",
) {
    /**
     * Cuts at the first slash, so "team/app" gives "team"; with no slash, the whole repository
     * string is returned.
     */
    val owner: String get() = repository.substringBefore('/')
    /**
     * Keeps everything after the first slash, so "a/b/c" gives "b/c"; with no slash, this also
     * returns the whole string.
     */
    val name: String get() = repository.substringAfter('/')
}
