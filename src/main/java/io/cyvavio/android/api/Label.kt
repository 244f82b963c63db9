/*
 * Serializable label; decoding requires only name, and colour and description default to empty.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class Label(val name: String, val colour: String = "", val description: String = "")
