/*
 * Models one project as a serializable record; only owner and number are required, and absent
 * fields take their defaults.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the JSON keys updated_ms and can_write to camelCase properties.
 */
@Serializable
data class Project(
    val owner: String,
    val number: Long,
    val title: String = "",
    val description: String = "",
    val `public`: Boolean = true,
    val closed: Boolean = false,
    @SerialName("updated_ms") val updatedMs: Long = 0,
    val url: String = "",
    @SerialName("can_write") val canWrite: Boolean = false,
)
