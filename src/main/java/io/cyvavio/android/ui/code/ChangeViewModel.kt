/*
 * Holds the loaded detail of one change, picked by owner, name and hash, as a read-only state flow
 * that starts at Loading; fetching begins at construction and runs again on each refresh.
 */
package io.cyvavio.android.ui.code

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.ChangeDetail
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChangeViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val hash: String,
) : ViewModel() {
    private val _state = MutableStateFlow<Load<ChangeDetail>>(Load.Loading)
    val state: StateFlow<Load<ChangeDetail>> = _state.asStateFlow()
    private var job: Job? = null

    init { refresh() }

    fun refresh() {
        // Hands load the previous job and keeps the new one for the next call.
        job = load(_state, job) { api.change(owner, name, hash) }
    }
}
