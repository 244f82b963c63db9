package io.cyvavio.android.ui.issues

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.Comment
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Issue
import io.cyvavio.android.api.Label
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * An issue thread: the issue itself plus its comments, loaded together.
 */
class IssueViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val number: Long,
) : ViewModel() {

    data class Thread(val issue: Issue, val comments: List<Comment>)

    private var job: Job? = null
    private var labelsJob: Job? = null

    private val _state = MutableStateFlow<Load<Thread>>(Load.Loading)
    val state: StateFlow<Load<Thread>> = _state.asStateFlow()

    /** One write in flight at a time: labels, state flips and comments alike. */
    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _labels = MutableStateFlow<Load<List<Label>>>(Load.Loading)
    val labels: StateFlow<Load<List<Label>>> = _labels.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        job = load(_state, job) {
            coroutineScope {
                // Both requests run at once. If either throws, coroutineScope cancels the other
                // and the whole load fails.
                val issue = async { api.issue(owner, name, number) }
                val comments = async { api.issueComments(owner, name, number) }
                Thread(issue.await(), comments.await())
            }
        }
    }

    /** Fetched on demand; skipped once already loaded. */
    fun loadLabels() {
        // Only a Ready result skips the fetch. Loading or a failure fetches again.
        if (_labels.value is Load.Ready) return
        labelsJob = load(_labels, labelsJob) { api.labels(owner, name) }
    }

    /** Posts a comment and its result joins the thread without a refetch. */
    fun comment(body: String, then: (Boolean) -> Unit = {}) = act(then) {
        val posted = api.comment(owner, name, number, body.trim())
        // If the thread is not Ready, for example during a refresh, the posted comment is not
        // merged, yet the call still reports success.
        current()?.let {
            _state.value = Load.Ready(
                it.copy(
                    issue = it.issue.copy(comments = it.issue.comments + 1),
                    comments = it.comments + posted,
                )
            )
        }
    }

    /**
     * Closes the issue with the given state reason.
     */
    fun close(reason: String = "completed") = act {
        swap(api.setIssueState(owner, name, number, open = false, reason = reason))
    }

    fun reopen() = act { swap(api.setIssueState(owner, name, number, open = true)) }

    fun setLabels(names: List<String>) = act { swap(api.setIssueLabels(owner, name, number, names)) }

    /** Trims names, strips a leading `@`, and drops blanks and duplicates. */
    fun setAssignees(names: List<String>) = act {
        // For example, [" @dev", "dev", " "] becomes ["dev"].
        val cleaned = names.map { it.trim().removePrefix("@") }.filter { it.isNotEmpty() }.distinct()
        swap(api.setIssueAssignees(owner, name, number, cleaned))
    }

    fun dismissError() {
        _error.value = null
    }

    private fun current(): Thread? = (_state.value as? Load.Ready)?.value

    /** A mutation returns the whole issue: merge it so nothing refetches. */
    private fun swap(issue: Issue) {
        current()?.let { _state.value = Load.Ready(it.copy(issue = issue)) }
    }

    /**
     * Runs one write at a time: failures show as a dismissible message, and
     * `true` is reported only on success.
     */
    private fun act(then: (Boolean) -> Unit = {}, step: suspend () -> Unit) {
        // A call made while another write is in flight is dropped, and its callback is never
        // invoked.
        if (_working.value) return
        _working.value = true
        // A stale message from an earlier write is cleared when a new one starts.
        _error.value = null
        viewModelScope.launch {
            // The working flag is cleared before the callback learns the outcome.
            val succeeded = try {
                step()
                true
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than shown as an error. The callback then never
                // runs.
                throw e
            } catch (e: Exception) {
                _error.value = e.userMessage()
                false
            } finally {
                _working.value = false
            }
            // The callback runs after the working flag is cleared, so it may start another write
            // right away.
            then(succeeded)
        }
    }
}
