package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

/** Projects list. */
@Serializable data object ProjectsRoute
