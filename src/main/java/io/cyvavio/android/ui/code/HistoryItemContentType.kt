/*
 * Finds the summary at an index and returns what contentType gives for it.
 */
package io.cyvavio.android.ui.code

import io.cyvavio.android.api.ChangeSummary

private class HistoryItemContentType(private val contentType: (ChangeSummary) -> Any?, private val items: List<ChangeSummary>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
