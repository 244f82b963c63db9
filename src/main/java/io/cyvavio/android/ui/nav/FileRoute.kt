/*
 * Serializable route whose four required strings, owner, name, ref and path, identify one file.
 */
package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

@Serializable
data class FileRoute(val owner: String, val name: String, val ref: String, val path: String)
