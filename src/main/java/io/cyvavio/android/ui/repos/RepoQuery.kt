/*
 * Pairs a RepoFilter with a text string, defaulting the filter to Yours.
 */
package io.cyvavio.android.ui.repos

data class RepoQuery(
    val filter: RepoFilter = RepoFilter.Yours,
    val text: String = "",
)
