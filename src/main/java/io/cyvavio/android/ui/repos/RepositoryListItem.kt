/*
 * Draws one lazy-list row: the card for the repository at the given index, then a divider below
 * it.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.common.RepositoryCard

@Composable internal fun LazyItemScope.RepositoryListItem(
    index: Int,
    items: List<Repository>,
    onOpen: (Repository) -> Unit,
    selected: String?,
) {
    val repository = items[index]
    // The lambda is keyed on onOpen and repository, so it is rebuilt only when either of them
    // changes.
    val openRepository = remember(onOpen, repository) { openRepositoryAction(onOpen, repository) }
    RepositoryCard(
        repository = repository,
        onClick = openRepository,
        selected = repository.slug == selected,
    )
    HorizontalDivider()
}
