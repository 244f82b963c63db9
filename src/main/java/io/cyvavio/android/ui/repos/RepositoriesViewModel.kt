package io.cyvavio.android.ui.repos

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The repositories [username] can see on the hub, and what narrows them: whose they are and what is typed. */
class RepositoriesViewModel(
    private val api: HubApi,
    private val username: String,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<List<Repository>>>(Load.Loading)
    val state: StateFlow<Load<List<Repository>>> = _state.asStateFlow()

    private val _query = MutableStateFlow(RepoQuery())
    val query: StateFlow<RepoQuery> = _query.asStateFlow()

    private var job: Job? = null

    init {
        reload()
    }

    fun reload() {
        job = load(_state, job) { api.repositories() }
    }

    fun setQuery(text: String) = _query.update { it.copy(text = text) }

    fun setFilter(filter: RepoFilter) = _query.update { it.copy(filter = filter) }

    /**
     * [repositories] as [query] narrows them: under Yours only the user's own, and only those whose
     * `owner/name` or description holds the typed text (any case); newest update first.
     */
    fun shown(repositories: List<Repository>, query: RepoQuery): List<Repository> {
        val text = query.text.trim()
        return repositories
            .filter { query.filter == RepoFilter.All || it.owner.equals(username, ignoreCase = true) }
            .filter { it.slug.contains(text, ignoreCase = true) || it.description.contains(text, ignoreCase = true) }
            .sortedByDescending { it.updatedMs }
    }
}
