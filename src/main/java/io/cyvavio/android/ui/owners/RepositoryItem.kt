package io.cyvavio.android.ui.owners

import androidx.compose.runtime.Composable
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.common.RepositoryCard

/** One of the owner's repositories; tapping opens it. */
@Composable
internal fun RepositoryItem(repo: Repository, onOpenRepository: (Repository) -> Unit) =
    RepositoryCard(repo, onClick = { onOpenRepository(repo) })
