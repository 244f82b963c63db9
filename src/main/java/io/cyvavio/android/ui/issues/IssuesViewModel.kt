/*
 * Keeps one repository's issues as a Load state, along with the issue-state filter, which starts
 * at Open. Construction starts a load. setFilter resets the list to Loading and reloads, and
 * refresh reloads with whatever filter is current. Each refresh passes the previous job to load
 * and keeps the new job that load returns.
 */
package io.cyvavio.android.ui.issues

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Issue
import io.cyvavio.android.api.IssueState
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Issues for one repo, filterable by state: pinned ones first, then newest first.
 */
class IssuesViewModel(private val api: HubApi, val owner: String, val name: String) : ViewModel() {

    /**
     * Starting at Loading makes the first frame show the spinner before any request ends.
     */
    private val _state = MutableStateFlow<Load<List<Issue>>>(Load.Loading)
    val state: StateFlow<Load<List<Issue>>> = _state.asStateFlow()

    private val _filter = MutableStateFlow(IssueState.Open)
    val filter: StateFlow<IssueState> = _filter.asStateFlow()

    /**
     * The last load's job, handed back to load on the next refresh.
     */
    private var job: Job? = null

    init {
        refresh()
    }

    fun setFilter(state: IssueState) {
        // Choosing the filter already in force does nothing, so there is no reload and no flash of
        // the spinner.
        if (state == _filter.value) return
        _filter.value = state
        // The old filter's list is cleared first, so its issues never show under the new filter.
        _state.value = Load.Loading
        refresh()
    }

    fun refresh() {
        // The filter is read once, when the load is started
        val current = _filter.value
        job = load(_state, job) {
            // Sorting on descending Boolean puts pinned issues first, then higher numbers first:
            // pinned #3 comes before unpinned #9, and #9 comes before #5.
            api.issues(owner, name, current).sortedWith(compareByDescending<Issue> { it.pinned }.thenByDescending { it.number })
        }
    }
}
