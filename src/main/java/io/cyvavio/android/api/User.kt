/*
 * Serializable user record; SerialName maps the snake_case keys, and any absent field takes the
 * default given.
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
    val username: String,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("is_admin") val isAdmin: Boolean = false,
    val keys: List<String> = emptyList(),
    @SerialName("created_ms") val createdMs: Long = 0,
) {
    /**
     * Falls back to username when displayName is empty or only whitespace.
     */
    val shownName: String get() = displayName.ifBlank { username }
}
