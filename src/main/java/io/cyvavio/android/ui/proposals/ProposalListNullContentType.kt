/*
 * A content-type function that ignores its proposal, including null, and always returns null.
 */
package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Proposal

private object ProposalListNullContentType : (Proposal?) -> Nothing? {
  override fun invoke(item: Proposal?): Nothing? = null
}
