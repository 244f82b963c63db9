/*
 * Serializable route keyed by owner, name and a Long number, like the proposal routes but a
 * separate type.
 */
package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class RunRoute(
    val owner: String,
    val name: String,
    val number: Long,
)
