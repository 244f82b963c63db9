package io.cyvavio.android.ui.flow

private object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
