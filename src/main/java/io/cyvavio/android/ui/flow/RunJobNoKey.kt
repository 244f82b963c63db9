package io.cyvavio.android.ui.flow

private object RunJobNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
