package io.cyvavio.android.widget

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.IssueBrief
import io.cyvavio.android.api.ProposalBrief
import io.cyvavio.android.api.UserFlowRun
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.runner.PhoneRunner
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Everything the Sky home-screen widgets render, fetched in one pass.
 * All fields except [signedIn] are nullable/empty on partial failure.
 */
data class WidgetData(
    val signedIn: Boolean,
    /** Up to [MAX_RUNS] recent flow runs. */
    val runs: List<UserFlowRun> = emptyList(),
    val unread: Long? = null,
    // — Review / assigned counts and their single entries —
    val reviews: Int? = null,
    val sky: UserSky? = null,
    val onlyReview: ProposalBrief? = null,
    val assigned: Int? = null,
    val onlyAssigned: IssueBrief? = null,
    /** null = runner off; else running job slugs. */
    val runnerJobs: List<String>? = null,
    /** Top pending review proposal. */
    val topReview: ProposalBrief? = null,
    /** Top assigned issue. */
    val topAssigned: IssueBrief? = null,
    val health: List<String> = emptyList(),
) {
    companion object {
        /** How many runs the per-run widget can page through. */
        const val MAX_RUNS = 3

        suspend fun load(api: HubApi, runnerJobs: List<String>? = null): WidgetData = coroutineScope {
            /** Runs [block], degrading to null on failure so one hiccup can't break the whole fetch. */
            suspend fun <T> quietly(block: suspend () -> T): T? =
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }

            val runs = async { quietly { api.userFlowRuns() } }
            val reviews = async { quietly { api.userProposals().review } }
            val assigned = async { quietly { api.userIssues() } }

            val reviewList = reviews.await()
            val assignedList = assigned.await()
            WidgetData(
                signedIn = true,
                runs = runs.await().orEmpty().take(MAX_RUNS),
                reviews = reviewList?.size,
                onlyReview = reviewList?.singleOrNull(),
                assigned = assignedList?.size,
                onlyAssigned = assignedList?.singleOrNull(),
                runnerJobs = runnerJobs,
                topReview = reviewList?.firstOrNull(),
                topAssigned = assignedList?.firstOrNull(),
            )
        }

        /** The PhoneRunner job-slug list, or null when the runner is off. */
        fun runnerJobs(): List<String>? = when (PhoneRunner.state.value) {
            PhoneRunner.State.Running, is PhoneRunner.State.Draining, is PhoneRunner.State.Leaving ->
                PhoneRunner.jobs.value
            else -> null
        }
    }
}
