package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

/** User or organisation home page. */
@Serializable data class OwnerRoute(val name: String)
