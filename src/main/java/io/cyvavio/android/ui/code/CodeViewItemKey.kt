/*
 * Builds a key for an index by passing that index and the string stored there to key.
 */
package io.cyvavio.android.ui.code

import androidx.compose.ui.text.AnnotatedString

private class CodeViewItemKey(private val key: (Int, AnnotatedString) -> Any, private val items: List<AnnotatedString>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
