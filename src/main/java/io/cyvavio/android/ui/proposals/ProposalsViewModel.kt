/*
 * Loads one repo's proposals for a chosen state, highest number first. Construction starts a load
 * with the Open filter. setFilter changes the filter and reloads, while refresh repeats the query
 * for the current filter.
 */
package io.cyvavio.android.ui.proposals

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.api.ProposalState
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Proposals for one repo, filterable by state, newest first.
 */
class ProposalsViewModel(private val api: HubApi, val owner: String, val name: String) :
  ViewModel() {

  private val _state = MutableStateFlow<Load<List<Proposal>>>(Load.Loading)
  val state: StateFlow<Load<List<Proposal>>> = _state.asStateFlow()

  private val _filter = MutableStateFlow(ProposalState.Open)
  val filter: StateFlow<ProposalState> = _filter.asStateFlow()

  private var job: Job? = null

  init {
    refresh()
  }

  fun setFilter(state: ProposalState) {
    // Choosing the current filter again returns early, so no reload starts.
    if (state == _filter.value) return
    _filter.value = state
    // Shows Loading instead of the previous filter's list while the new query runs.
    _state.value = Load.Loading
    refresh()
  }

  fun refresh() {
    // The filter is read once, when the load is started
    val current = _filter.value
    job = load(_state, job) {
      api.proposals(owner, name, current).sortedByDescending { it.number }
    }
  }
}
