package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** One change in a proposal. */
@Serializable
data class ProposalChange(
    val hash: String,
    val message: String = "",
    val head: Boolean = false,
) {
    /** First line of the commit message. */
    val subject: String get() = message.lineSequence().firstOrNull().orEmpty()
}
