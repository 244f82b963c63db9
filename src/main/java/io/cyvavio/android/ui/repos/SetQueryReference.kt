package io.cyvavio.android.ui.repos

/**
 * A reference bound to this view model's setQuery, taking the new query.
 */
internal fun RepositoriesViewModel.setQueryReference(): (String) -> Unit =
    ::setQuery
