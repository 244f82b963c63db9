package io.cyvavio.android.ui.code

import io.cyvavio.android.api.ChangeSummary

private class HistoryItemContentType(private val contentType: (ChangeSummary) -> Any?, private val items: List<ChangeSummary>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
