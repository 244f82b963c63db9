package io.cyvavio.android.ui.account

/**
 * Runs the sign-out action from the account screen's coroutine scope.
 */
internal suspend fun runSignOut(onSignOut: suspend () -> Unit) {
    // Exceptions thrown by onSignOut reach the caller; nothing is caught here.
    onSignOut()
}
