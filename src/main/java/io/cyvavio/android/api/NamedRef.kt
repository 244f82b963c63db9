/*
 * Wraps one required name string for kotlinx serialization.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

@Serializable
data class NamedRef(val name: String)
