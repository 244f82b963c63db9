package io.cyvavio.android.ui.repos

internal fun RepositoriesViewModel.refreshReference(): () -> Unit =
    ::reload
