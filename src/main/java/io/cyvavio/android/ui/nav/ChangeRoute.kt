/*
 * Serializable route value holding owner, name and hash strings, with equality over all three.
 */
package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

@Serializable data class ChangeRoute(val owner: String, val name: String, val hash: String)
