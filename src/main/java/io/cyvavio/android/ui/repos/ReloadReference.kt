package io.cyvavio.android.ui.repos

/**
 * A reference bound to this view model's reload, taking no arguments.
 */
internal fun RepositoriesViewModel.reloadReference(): () -> Unit =
    ::reload
