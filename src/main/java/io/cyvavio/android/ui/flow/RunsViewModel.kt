/*
 * Fetches the runs of one flow, named by owner and name, from the hub API into a read-only state
 * that starts as Loading; creating the view model starts the first fetch.
 */
package io.cyvavio.android.ui.flow

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** State for the runs of one flow. */
class RunsViewModel(private val api: HubApi, val owner: String, val name: String) : ViewModel() {

    private val _state = MutableStateFlow<Load<List<FlowRun>>>(Load.Loading)
    val state: StateFlow<Load<List<FlowRun>>> = _state.asStateFlow()

    private var job: Job? = null

    init { refresh() }

    /**
     * The previous job is passed to load, and the job load returns replaces it for the next call.
     */
    fun refresh() { job = load(_state, job) { api.runs(owner, name) } }
}
