/*
 * Holds a proposal's file changes as a Load state flow, starting at Loading and fetching from
 * HubApi as soon as it is created.
 */
package io.cyvavio.android.ui.proposals

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.FileChange
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProposalFilesViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val number: Long,
) : ViewModel() {
    private val _state = MutableStateFlow<Load<List<FileChange>>>(Load.Loading)
    val state = _state.asStateFlow()
    /**
     * Last load job; refresh hands it to load and keeps the job that load returns.
     */
    private var job: Job? = null

    init { refresh() }

    fun refresh() {
        job = load(_state, job) { api.proposalDiff(owner, name, number) }
    }
}
