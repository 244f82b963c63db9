/*
 * Decodes the hub's repository JSON with defaults for missing fields; slug joins owner "ops" and
 * name "tools" into "ops/tools".
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Repository(
    val owner: String,
    val name: String,
    val description: String = "",
    @SerialName("clone_url") val cloneUrl: String = "",
    @SerialName("default_bookmark") val defaultBookmark: String = "main",
    @SerialName("updated_ms") val updatedMs: Long = 0,
) {
    /** "owner/name". */
    val slug: String get() = "$owner/$name"
}
