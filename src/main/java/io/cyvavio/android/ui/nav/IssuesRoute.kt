/*
 * Serializable value that holds only an owner and a name, with no number.
 */
package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class IssuesRoute(val owner: String, val name: String)
