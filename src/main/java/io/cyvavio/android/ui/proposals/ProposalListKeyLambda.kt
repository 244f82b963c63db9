package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Proposal

private fun ProposalListKeyLambda(
    items: List<Proposal>,
    key: kotlin.Function1<Proposal, Any>,
    index: kotlin.Int,
): Any = key(items[index])
