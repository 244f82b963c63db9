package io.cyvavio.android.widget

import io.cyvavio.android.api.HubApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Returns a signed-out state without making any request when there is no client.
 */
internal suspend fun CoroutineScope.loadWidgetData(api: HubApi?, runnerJobs: List<String>?): WidgetData {
    if (api == null) {
        return WidgetData(signedIn = false)
    }
    // The five requests run concurrently, and each failure becomes null on its own, so one failed
    // call leaves the other fields filled.
    val runs = async { quietly { api.userFlowRuns() } }
    val unread = async { quietly { api.inbox(limit = 1).unread } }
    val reviews = async { quietly { api.userProposals().review } }
    val assigned = async { quietly { api.userIssues() } }
    val sky = async { quietly { api.userSky() } }
    val reviewList = reviews.await()
    val issueList = assigned.await()
    // A failed runs call becomes an empty list, so runs and health come back empty rather than
    // null.
    val runList = runs.await().orEmpty()
    return WidgetData(
        signedIn = true,
        runs = runList.take(WidgetData.MAX_RUNS),
        unread = unread.await(),
        reviews = reviewList?.size,
        sky = sky.await(),
        onlyReview = reviewList?.singleOrNull(),
        assigned = issueList?.size,
        onlyAssigned = issueList?.singleOrNull(),
        runnerJobs = runnerJobs,
        topReview = reviewList?.firstOrNull(),
        topAssigned = issueList?.firstOrNull(),
        health = runList.take(HealthStrip.MAX).map { it.run.status },
    )
}

// Runs the block, turning any failure other than cancellation into null.
private suspend fun <T> quietly(block: suspend () -> T): T? = try {
    block()
} catch (failure: CancellationException) {
    // Rethrown so that a cancelled load stops instead of returning partial data.
    throw failure
} catch (failure: Exception) {
    null
}
