/*
 * States of a land action; only Done and Failed carry a message, and needsWrite defaults to false.
 */
package io.cyvavio.android.ui.proposals

sealed interface LandAction {
    data object Idle : LandAction
    data object Working : LandAction
    data class Done(val message: String) : LandAction
    data class Failed(val message: String, val needsWrite: Boolean = false) : LandAction
}
