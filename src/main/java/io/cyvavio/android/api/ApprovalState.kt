/*
 * Serializable wrapper for one state string, decoded as empty when absent.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalState(
    val state: String = "",
)
