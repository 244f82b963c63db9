package io.cyvavio.android.ui.code

import kotlin.jvm.internal.FunctionReferenceImpl

private class HistoryLoadMore(receiver: HistoryViewModel) :
    FunctionReferenceImpl(0, receiver, HistoryViewModel::class.java, "more", "more()V", 0), () -> Unit {
    override fun invoke() { (receiver as HistoryViewModel).more() }
}
