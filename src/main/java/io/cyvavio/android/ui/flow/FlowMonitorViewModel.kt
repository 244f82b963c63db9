package io.cyvavio.android.ui.flow

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.UserFlowRun
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FlowMonitorViewModel(private val api: HubApi) : ViewModel() {
  private val _state = MutableStateFlow<Load<List<UserFlowRun>>>(Load.Loading)
  val state: StateFlow<Load<List<UserFlowRun>>> = _state.asStateFlow()
  private var job: Job? = null
  init {
    refresh()
  }
  fun refresh() {
    job = load(_state, job) { api.userFlowRuns() }
  }
  // True when any loaded run is still in progress.
  val live: Boolean
    get() = (_state.value as? Load.Ready<List<UserFlowRun>>)?.value?.any { item -> item.run.live } == true
}
