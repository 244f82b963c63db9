package io.cyvavio.android.ui.code

import kotlin.jvm.internal.FunctionReferenceImpl

private class FileScreenRefresh(receiver: FileViewModel) :
    FunctionReferenceImpl(0, receiver, FileViewModel::class.java, "refresh", "refresh()V", 0), () -> Unit {
    override fun invoke() { (receiver as FileViewModel).refresh() }
}
