/*
 * Serializable metadata for one release file; only name must be present.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseAsset(
    val name: String,
    val size: Long = 0,
    val hash: String = "",
    val downloads: Long = 0,
    val url: String = "",
)
