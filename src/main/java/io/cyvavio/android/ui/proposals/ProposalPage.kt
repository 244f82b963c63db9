package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Check
import io.cyvavio.android.api.Proposal

/**
 * A proposal together with its reviewer checks.
 */
data class ProposalPage(
    val proposal: Proposal,
    val checks: List<Check>?,
)
