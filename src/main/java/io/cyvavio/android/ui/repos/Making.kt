package io.cyvavio.android.ui.repos

import io.cyvavio.android.api.Repository

/** State of making a repo: idle, drafting, creating, done or failed. */
sealed interface Making {
    data object Idle : Making

    data class Drafting(val repo: Repository, val assistant: String) : Making

    data object Creating : Making

    data class Done(
        val repo: Repository,
        val files: List<String>,
        val assistant: String,
    ) : Making

    /**
     * repo is optional and defaults to null, so a failure can be reported without a repository.
     */
    data class Failed(val message: String, val repo: Repository? = null) : Making
}
