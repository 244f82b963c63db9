package io.cyvavio.android.widget

import io.cyvavio.android.api.IssueBrief
import io.cyvavio.android.api.ProposalBrief
import io.cyvavio.android.api.UserFlowRun
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.runner.PhoneRunner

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
    /**
     * runnerJobs reads PhoneRunner's current state and jobs once per call, so each result is a
     * snapshot and must be fetched again to reflect later changes.
     */
    companion object {
        /** How many runs the per-run widget can page through. */
        const val MAX_RUNS = 3

        /** The PhoneRunner job-slug list, or null when the runner is off. */
        fun runnerJobs(): List<String>? = when (PhoneRunner.state.value) {
            // Draining and Leaving still count as on, so jobs keep showing while the runner winds
            // down. Every other state gives null, meaning runner off, which differs from an empty
            // list, meaning on with no running jobs.
            PhoneRunner.State.Running, is PhoneRunner.State.Draining, is PhoneRunner.State.Leaving ->
                PhoneRunner.jobs.value
            else -> null
        }
    }
}
