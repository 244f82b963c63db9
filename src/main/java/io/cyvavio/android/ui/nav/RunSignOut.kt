package io.cyvavio.android.ui.nav

// Runs the session sign-out.
internal suspend fun runSignOut(onSignOut: suspend () -> Unit) = onSignOut()
