/*
 * Turns an index into key's result for the summary at that position; bad indexes throw.
 */
package io.cyvavio.android.ui.code

import io.cyvavio.android.api.ChangeSummary

private class HistoryItemKey(private val key: (ChangeSummary) -> Any?, private val items: List<ChangeSummary>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
