/*
 * Runs a hub search for trimmed text. The state is null until the first search, then Loading, then
 * Ready or a failure. Each non-blank query cancels the previous job before launching its own.
 */
package io.cyvavio.android.ui.releases

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.SearchHit
import io.cyvavio.android.ui.common.Load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Runs searches against the hub, replacing any search still in flight. */
class SearchViewModel(private val api: HubApi) : ViewModel() {

  private val _state = MutableStateFlow<Load<List<SearchHit>>?>(null)
  val state: StateFlow<Load<List<SearchHit>>?> = _state.asStateFlow()

  private var job: Job? = null

  fun search(query: String) {
    val q = query.trim()
    // A blank query leaves the state and any running search untouched.
    if (q.isEmpty()) return // nothing to search
    job?.cancel()
    _state.value = Load.Loading
    job = viewModelScope.launch {
      _state.value = try {
        Load.Ready(api.search(q))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Load.failed(e)
      }
    }
  }
}
