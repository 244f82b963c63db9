/*
 * Builds a no-argument click callback that hands the given repository to onOpen.
 */
package io.cyvavio.android.ui.repos

import io.cyvavio.android.api.Repository

internal fun openRepositoryAction(
    onOpen: (Repository) -> Unit,
    repository: Repository,
): () -> Unit = { onOpen(repository) }
