/*
 * Holds an organisation decoded with kotlinx.serialization, where only name must be present and
 * missing fields default to empty.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Organisation(
    val name: String,
    @SerialName("display_name") val displayName: String = "",
    val description: String = "",
    val members: List<String> = emptyList(),
)
