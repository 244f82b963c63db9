package io.cyvavio.android.ui.flow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.UserFlowRun
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FlowMonitorViewModel(private val api: HubApi) : ViewModel() {
  private val _state = MutableStateFlow<Load<List<UserFlowRun>>>(Load.Loading)
  val state: StateFlow<Load<List<UserFlowRun>>> = _state.asStateFlow()
  private var job: Job? = null
  init {
    refresh()
  }
  fun refresh() {
    job = load(_state, job) {
      // The newest page, then any older runs already paged in below it.
      val fresh = api.userFlowRuns()
      // An empty first page drops all older runs too. For example, if the last fresh run was
      // created at 500, old runs at 400 are kept and those at 600 are dropped.
      fresh + _state.value.valueOrNull.orEmpty().filter { old -> fresh.isNotEmpty() && old.run.createdMs < fresh.last().run.createdMs }
    }
  }

  private var older: Job? = null
  private var end = false

  /** Appends the page of runs before the last one shown; an empty page marks the end. */
  fun more() {
    val shown = _state.value.valueOrNull ?: return
    // Only one older-page request runs at a time, and none are made after an empty page.
    if (end || shown.isEmpty() || older?.isActive == true) return
    older = viewModelScope.launch {
      val page = try {
        api.userFlowRuns(before = shown.last().run.createdMs)
      } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope is not treated as a failed fetch.
        throw e
      } catch (_: Exception) {
        return@launch // asked again when the end next comes into view
      }
      end = page.isEmpty()
      // Appends to the current value rather than to shown, since a refresh may have replaced it
      // meanwhile.
      _state.value = Load.Ready(_state.value.valueOrNull.orEmpty() + page)
    }
  }
  // True when any loaded run is still in progress.
  val live: Boolean
    get() = (_state.value as? Load.Ready)?.value?.any { item -> item.run.live } == true
}
