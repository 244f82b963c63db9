package io.cyvavio.android.ui.proposals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import io.cyvavio.android.api.Proposal

/**
 * List body: renders a [ProposalRow] followed by a divider for the
 * proposal at [index].
 */
@Composable
private fun LazyItemScope.ProposalListItem(
    items: List<Proposal>,
    onOpen: (Proposal) -> Unit,
    index: kotlin.Int,
) {
    val proposal = items[index]
    ProposalRow(proposal = proposal, onClick = { onOpen(proposal) })
    HorizontalDivider()
}
