package io.cyvavio.android.ui.dashboard

import io.cyvavio.android.api.User

import java.util.concurrent.CancellationException

/** The current user; null if the request fails. */
suspend fun fetchUser(model: DashboardViewModel): User? = try {
    model.api.user()
} catch (cancelled: CancellationException) {
    // Rethrown; swallowing cancellation would let a cancelled caller keep running.
    throw cancelled
} catch (_: Exception) {
    null
}
