package io.cyvavio.android.ui.code

import io.cyvavio.android.api.ChangeSummary

private class HistoryItemKey(private val key: (ChangeSummary) -> Any?, private val items: List<ChangeSummary>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
