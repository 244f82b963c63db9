package io.cyvavio.android.widget

import io.cyvavio.android.api.HubApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadWidgetData(api: HubApi?, runnerJobs: List<String>): WidgetData {
    if (api == null) {
        return WidgetData(signedIn = false)
    }
    val runs = async { quietly { api.userRuns() } }
    val unread = async { quietly { api.unreadCount() } }
    val reviews = async { quietly { api.reviewRequests() } }
    val assigned = async { quietly { api.myIssues(flag = "", page = 1) } }
    val sky = async { quietly { api.userSky() } }
    val reviewList = reviews.await()
    val issueList = assigned.await()
    val runList = runs.await().orEmpty()
    val recentRuns = runList.take(3)
    return WidgetData(
        signedIn = true,
        recentRuns = recentRuns,
        unread = unread.await(),
        reviewCount = reviewList?.size,
        sky = sky.await(),
        oneReviewTitle = reviewList?.singleOrNull(),
        issueCount = issueList?.size,
        oneIssueTitle = issueList?.singleOrNull(),
        runnerJobs = runnerJobs,
        firstReviewTitle = reviewList?.firstOrNull(),
        firstIssueTitle = issueList?.firstOrNull(),
        runConclusions = runList.take(30).map { it.run.status },
    )
}

// Runs the block, turning any failure other than cancellation into null.
private suspend fun <T> quietly(block: suspend () -> T): T? = try {
    block()
} catch (failure: CancellationException) {
    throw failure
} catch (failure: Exception) {
    null
}
