package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

/** Create-repository form. */
@Serializable data object NewRepositoryRoute
