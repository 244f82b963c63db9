package io.cyvavio.android.ui.dashboard

import io.cyvavio.android.api.Repository

/** Newest-first comparator by last update time. */
class RepositoryUpdatedDescending : Comparator<Repository> {
    /**
     * Comparing b to a reverses order, so larger updatedMs sorts first.
     */
    override fun compare(a: Repository, b: Repository) = b.updatedMs.compareTo(a.updatedMs)
}
