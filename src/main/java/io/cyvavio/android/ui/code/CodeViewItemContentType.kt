/*
 * Returns null for every index, but reads items[index] first, so an out-of-range index still
 * throws.
 */
package io.cyvavio.android.ui.code

import androidx.compose.ui.text.AnnotatedString

private class CodeViewItemContentType(private val items: List<AnnotatedString>) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = items[index].let { null }
}
