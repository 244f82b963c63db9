package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Proposal

private fun ProposalListContentTypeLambda(
    items: List<Proposal>,
    contentType: kotlin.Function1<Proposal?, Any?>,
    index: kotlin.Int,
): Any? = contentType(items[index])
