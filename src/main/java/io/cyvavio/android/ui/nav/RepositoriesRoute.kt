/*
 * Route with no arguments: as a data object it has exactly one instance and serializes with no
 * fields.
 */
package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data object RepositoriesRoute
