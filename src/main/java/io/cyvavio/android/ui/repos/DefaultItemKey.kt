package io.cyvavio.android.ui.repos

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
