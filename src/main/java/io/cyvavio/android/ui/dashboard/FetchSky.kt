package io.cyvavio.android.ui.dashboard

import io.cyvavio.android.api.UserSky

import java.util.concurrent.CancellationException

/** Sky data of the current user; null if the request fails. */
suspend fun fetchSky(model: DashboardViewModel): UserSky? = try {
    model.api.userSky()
} catch (cancelled: CancellationException) {
    // Rethrown so cancellation propagates rather than being swallowed as a failure.
    throw cancelled
} catch (_: Exception) {
    null
}
