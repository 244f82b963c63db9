package io.cyvavio.android.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Inbox
import io.cyvavio.android.api.Notification
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The inbox screen: loads the notification list and handles marking entries read.
 */
class InboxViewModel(private val api: HubApi) : ViewModel() {

    private var job: Job? = null

    private val _state = MutableStateFlow<Load<Inbox>>(Load.Loading)
    val state: StateFlow<Load<Inbox>> = _state.asStateFlow()

    /** Error text from the last failed mark-read/mark-all action; cleared by [messageShown]. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init { refresh() }

    /**
     * The current job is kept so the next refresh hands it to load.
     */
    fun refresh() { job = load(_state, job) { api.inbox(limit = LIMIT) } }

    /** Optimistic single mark-read — the unread count and the row's read flag update at
     * once, and roll back if the server refuses. */
    fun markRead(n: Notification) {
        // Already-read rows send no request and leave the unread count alone.
        if (n.read) return
        edit {
            // coerceAtLeast keeps the badge from going below zero when the count was already zero.
            copy(
                unread = (unread - 1).coerceAtLeast(0),
                items = items.map { if (it.id == n.id) it.copy(read = true) else it },
            )
        }
        viewModelScope.launch {
            try {
                api.markRead(n.id)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation, such as the ViewModel being cleared,
                // propagates instead of rolling back and showing an error.
                throw e
            } catch (e: Exception) {
                // Only this row rolls back, unless newer data already shows it unread.
                edit {
                    // If a newer load already shows the row unread, its count includes it, so
                    // adding one back would count it twice.
                    if (items.none { it.id == n.id && it.read }) this
                    else copy(unread = unread + 1, items = items.map { if (it.id == n.id) it.copy(read = false) else it })
                }
                _message.value = "Couldn't mark it read: ${e.userMessage()}"
            }
        }
    }

    /** Optimistic mark-all-read: zeroes the badge, flags every row. */
    fun markAllRead() {
        val snapshot = _state.value
        // Skips the request when nothing is loaded or nothing is unread.
        if ((snapshot.valueOrNull?.unread ?: 0L) == 0L) return
        edit { copy(unread = 0, items = items.map { it.copy(read = true) }) }
        // Captured immediately after the edit so the rollback can tell whether anything else has
        // written since.
        val marked = _state.value
        viewModelScope.launch {
            try {
                api.markAllRead()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Rolls back only if nothing newer (a refresh) has come meanwhile.
                _state.compareAndSet(marked, snapshot)
                _message.value = "Couldn't mark the inbox read: ${e.userMessage()}"
            }
        }
    }

    fun messageShown() { _message.value = null }

    /** Applies [change] to the loaded inbox; does nothing unless the state is ready. */
    private fun edit(change: Inbox.() -> Inbox) =
        _state.update { current -> (current as? Load.Ready)?.let { it.copy(value = it.value.change()) } ?: current }

    companion object {
        /** Maximum number of notifications requested per load. */
        const val LIMIT = 100
    }
}
