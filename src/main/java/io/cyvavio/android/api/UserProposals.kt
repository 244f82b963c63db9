package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** The user's proposals, in three buckets. */
@Serializable
data class UserProposals(
    val review: List<ProposalBrief> = emptyList(),
    val authored: List<ProposalBrief> = emptyList(),
    val landable: List<ProposalBrief> = emptyList(),
)
