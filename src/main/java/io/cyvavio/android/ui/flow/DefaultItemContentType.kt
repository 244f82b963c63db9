/*
 * Content-type function that returns null for every item it is given.
 */
package io.cyvavio.android.ui.flow

private object DefaultItemContentType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
