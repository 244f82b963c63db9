package io.cyvavio.android.ui.repos

internal fun RepositoriesViewModel.setTextReference(): (String) -> Unit =
    ::setQuery
