/*
 * Sign-in phases: Idle may carry an error, and Approving carries the device code.
 */
package io.cyvavio.android.ui.signin

import io.cyvavio.android.api.DeviceCode

sealed interface SignInState {
    data class Idle(val error: String? = null) : SignInState
    data object Requesting : SignInState
    data class Approving(val code: DeviceCode) : SignInState
    data object Finishing : SignInState
}
