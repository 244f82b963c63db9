package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Proposal

private object ProposalListNullContentType : kotlin.Function1<Proposal?, Nothing?> {
  override fun invoke(_nullable: Proposal?): Nothing? = null
}
