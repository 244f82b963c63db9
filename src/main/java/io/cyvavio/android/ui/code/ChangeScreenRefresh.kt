package io.cyvavio.android.ui.code

import kotlin.jvm.internal.FunctionReferenceImpl

private class ChangeScreenRefresh(receiver: ChangeViewModel) :
    FunctionReferenceImpl(0, receiver, ChangeViewModel::class.java, "refresh", "refresh()V", 0), () -> Unit {
    override fun invoke() { (receiver as ChangeViewModel).refresh() }
}
