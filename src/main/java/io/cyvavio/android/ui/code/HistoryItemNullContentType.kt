package io.cyvavio.android.ui.code

import io.cyvavio.android.api.ChangeSummary

private object HistoryItemNullContentType : (ChangeSummary) -> Any? {
    override fun invoke(item: ChangeSummary): Nothing? = null
}
