package io.cyvavio.android.ui.code

import kotlin.jvm.internal.FunctionReferenceImpl

private class HistoryScreenRefresh(receiver: HistoryViewModel) :
    FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "refresh", "refresh()V", 0), () -> Unit {
    override fun invoke() { (receiver as HistoryViewModel).refresh() }
}
