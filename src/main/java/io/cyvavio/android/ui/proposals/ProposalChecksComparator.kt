package io.cyvavio.android.ui.proposals

import io.cyvavio.android.api.Check

/**
 * Sort checks by the [order] of their status. `sortedBy` is stable, so
 * checks with the same order keep their original relative order.
 */
private class ProposalChecksComparator<T : Any> : java.util.Comparator<Check> {
    override fun compare(a: Check, b: Check): kotlin.Int { return kotlin.comparisons.compareValues(order(a.status), order(b.status)) }
}
