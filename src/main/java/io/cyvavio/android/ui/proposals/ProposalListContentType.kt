/*
 * Resolves a list position to the content type of the proposal at that index.
 */
package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Proposal

private fun proposalListContentType(
    items: List<Proposal>,
    contentType: (Proposal?) -> Any?,
    index: Int,
): Any? = contentType(items[index])
