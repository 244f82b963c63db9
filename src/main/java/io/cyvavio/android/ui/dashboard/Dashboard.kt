package io.cyvavio.android.ui.dashboard

import io.cyvavio.android.api.Avatar
import io.cyvavio.android.api.IssueBrief
import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.User
import io.cyvavio.android.api.UserProposals
import io.cyvavio.android.api.UserSky

/**
 * Dashboard state: the greeting and the actor's identity, the related-work quick lists, the
 * repository list, and the Sky View fields.
 */
data class Dashboard(
    val greeting: String,
    val user: User?,
    val avatar: Avatar? = null,
    val username: String = "",
    /** The actor's proposals. */
    val proposals: UserProposals? = null,
    /** Issues assigned to the actor. */
    val assigned: List<IssueBrief>? = null,
    /** The repository list; see [recentAreYours]. */
    val recent: List<Repository>,
    /** Whether [recent] holds this user's own repositories. */
    val recentAreYours: Boolean,
    val repositoryCount: Int,
    /** The actor's Sky View fields, if any. */
    val sky: UserSky? = null,
)
