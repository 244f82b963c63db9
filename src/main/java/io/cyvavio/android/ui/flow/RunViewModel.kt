package io.cyvavio.android.ui.flow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.FlowJob
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** One run plus its job graph; [refresh] and post-action [poll]s re-fetch it. */
class RunViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val number: Long,
    private val pollMs: Long = 3000L,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<FlowRun>>(Load.Loading)
    val state: StateFlow<Load<FlowRun>> = _state.asStateFlow()

    // Errors from an action surface separately so a failed action
    // does not replace the run detail in [state].
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var job: Job? = null

    init {
        refresh()
        // Poll the run graph while it is live so job statuses advance; a
        // non-live run is not re-fetched. An explicit action re-polls
        // immediately via [act].
        if (pollMs > 0L) {
            viewModelScope.launch {
                while (isActive) {
                    // Delay first, so the first poll comes pollMs after creation, e.g. 3000 ms by
                    // default.
                    delay(pollMs)
                    // Only a Ready, live run is re-fetched; while Loading or after a failed load
                    // this loop never polls.
                    val run = (_state.value as? Load.Ready)?.value
                    if (run?.live == true) poll()
                }
            }
        }
    }

    /** Initial load — shows the loading spinner. */
    fun refresh() {
        job = load(_state, job) { api.run(owner, name, number) }
    }

    /** Background refresh for polling and post-action re-fetches: replaces the graph in place and keeps any error. */
    suspend fun poll() {
        try {
            _state.value = Load.Ready(api.run(owner, name, number))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            /* transient poll failure — leave the last graph in place */
        }
    }

    /** Re-run every job with the same inputs. */
    fun rerun() = act { api.rerunRun(owner, name, number) }

    /** Re-run one job. */
    fun rerunJob(job: String) = act { api.rerunJob(owner, name, number, job) }

    /** Cancel the run; a failure is surfaced via [error]. */
    fun cancel() = act { api.cancelRun(owner, name, number) }

    /** Approve or reject the given job. */
    fun decide(job: String, approve: Boolean) = act { api.decideJob(owner, name, number, job, approve) }

    /** Let a job that waits for a person go ahead. */
    fun startJob(job: FlowJob) = decide(job.name, approve = true)

    /** Skip a job that waits for a person. */
    fun skipJob(job: FlowJob) = decide(job.name, approve = false)

    /** Expedite this run with the trimmed [reason]. */
    fun expedite(reason: String) = act { api.expediteRun(owner, name, number, reason.trim()) }

    /** Run a mutation ([step]), then refresh the graph so statuses reflect it; failures surface via [error]. */
    private fun act(step: suspend () -> Unit) {
        // Clear any earlier message when a new action starts; an earlier action still running can
        // still set it again.
        _error.value = null
        // Each call launches its own coroutine, so two actions can run at the same time.
        viewModelScope.launch {
            try {
                step()
                // poll swallows its own failures, so only a failing step sets error.
                poll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.userMessage()
            }
        }
    }
}
