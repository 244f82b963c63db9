package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A published release with its downloadable assets. */
@Serializable
data class Release(
    val tag: String,
    val title: String = "",
    val notes: String = "",
    val prerelease: Boolean = false,
    val latest: Boolean = false,
    val author: String = "",
    val signer: String? = null,
    val assets: List<ReleaseAsset> = emptyList(),
    @SerialName("created_ms") val createdMs: Long = 0,
    val url: String = "",
)
