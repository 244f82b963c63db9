package io.cyvavio.android.ui.flow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.LogLine
import io.cyvavio.android.ui.common.Load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Live job-log tail: polls with the `after=` cursor and appends the new lines until the job is done. */
class JobLogViewModel(
  private val api: HubApi,
  val owner: String,
  val name: String,
  val number: Long,
  val job: String,
  private val pollMs: Long = 2000,
) : ViewModel() {

  data class Log(val lines: List<LogLine>, val status: String, val live: Boolean)

  private val _state = MutableStateFlow<Load<Log>>(Load.Loading)
  val state: StateFlow<Load<Log>> = _state.asStateFlow()

  init {
    viewModelScope.launch {
      next()
      // Poll only while the job is still live.
      while (pollMs > 0 && isActive) {
        val current = (_state.value as? Load.Ready)?.value
        if (current != null && !current.live) break
        delay(pollMs)
        next()
      }
    }
  }

  suspend fun next() {
    val current = (_state.value as? Load.Ready)?.value
    try {
      // Live status comes from the polled run, read before the lines: a job seen ended has printed them all.
      val liveJob = api.run(owner, name, number).jobs.firstOrNull { it.name == job }
      // Cursor is the seq of the last line held, or 0 before any line, so each poll appends only
      // newer lines.
      val afterSeq = current?.lines?.lastOrNull()?.seq ?: 0L
      val fresh = api.jobLog(owner, name, number, job, after = afterSeq)
      _state.value = Load.Ready(
        Log(
          lines = (current?.lines ?: emptyList()) + fresh,
          status = liveJob?.status ?: current?.status ?: "",
          live = liveJob?.live ?: false,
        )
      )
    } catch (e: CancellationException) {
      // Rethrown so cancelling the scope stops polling instead of being caught below.
      throw e
    } catch (e: Exception) {
      // Once lines are shown, a failed poll keeps them and the next tick tries again; only a first
      // load shows the error.
      if (current == null) _state.value = Load.failed(e)
    }
  }

  fun retry() {
    // Dropping to Loading clears held lines, so the log is refetched from seq 0.
    _state.value = Load.Loading
    viewModelScope.launch { next() }
  }
}
