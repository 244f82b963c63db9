/*
 * Serializable account record; a missing sealed key decodes as false.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class Approval(
    val account: String,
    val sealed: Boolean = false,
)
