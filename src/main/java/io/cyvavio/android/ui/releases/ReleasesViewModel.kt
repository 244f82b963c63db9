/*
 * Loads one repo's releases, newest first by createdMs, into a read-only flow. Construction starts
 * the first load, and refresh repeats it.
 */
package io.cyvavio.android.ui.releases

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Release
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-repo release history, newest first.
 */
class ReleasesViewModel(private val api: HubApi, val owner: String, val name: String) :
  ViewModel() {

  private val _state = MutableStateFlow<Load<List<Release>>>(Load.Loading)
  val state: StateFlow<Load<List<Release>>> = _state.asStateFlow()

  private var job: Job? = null

  init {
    refresh()
  }

  fun refresh() {
    // The previous job is handed to load, and the job it returns is kept for the next refresh.
    job = load(_state, job) {
      api.releases(owner, name).sortedByDescending { it.createdMs }
    }
  }
}
