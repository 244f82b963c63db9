package io.cyvavio.android.ui.issues

object LabelNullKey : Function1<Any?, Nothing?> {
    override fun invoke(index: Any?): Nothing? = null
}
