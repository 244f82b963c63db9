/*
 * Serializable route value holding an owner string and a Long number, compared by value.
 */
package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

@Serializable data class BoardRoute(val owner: String, val number: Long)
