package io.cyvavio.android.ui.code

import io.cyvavio.android.api.ChangeSummary

private object HistoryItemKeyNull : Function1<ChangeSummary, Any?> {
    override fun invoke(it: ChangeSummary): Nothing? = null
}
