/*
 * Resolves a list position to the key of the proposal at that index.
 */
package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Proposal

private fun proposalListKey(
    items: List<Proposal>,
    key: (Proposal) -> Any,
    index: Int,
): Any = key(items[index])
