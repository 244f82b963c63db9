package io.cyvavio.android.ui.dashboard

import io.cyvavio.android.api.UserProposals

import java.util.concurrent.CancellationException

/** Proposals of the current user; null if the request fails. */
suspend fun fetchProposals(model: DashboardViewModel): UserProposals? = try {
    model.api.userProposals()
} catch (cancelled: CancellationException) {
    // Rethrown so coroutine cancellation still propagates instead of becoming a null result.
    throw cancelled
} catch (_: Exception) {
    null
}
