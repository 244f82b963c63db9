/*
 * Renders a comment card for each lazy-list index by looking up that index in the held comment
 * list.
 */
package io.cyvavio.android.ui.issues

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.cyvavio.android.api.Comment

class CommentItemContent(
    private val items: List<Comment>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        CommentCard(items[index])
    }
}
