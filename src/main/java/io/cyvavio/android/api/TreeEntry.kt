/*
 * Serializable record of one listed entry; any field missing from the serialized form takes the
 * default shown.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class TreeEntry(
    val name: String,
    val path: String,
    /** Entry kind; "dir" marks a directory. */
    val kind: String = "file",
    val exec: Boolean = false,
    val size: Long? = null,
    val conflicted: Boolean = false,
) {
    /**
     * Exact, case-sensitive match, so "Dir" or any other kind yields false.
     */
    val isDir: Boolean get() = kind == "dir"
}
