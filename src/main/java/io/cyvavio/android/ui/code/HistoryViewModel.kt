package io.cyvavio.android.ui.code

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.ChangeSummary
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Repo-wide (or per-file, when [path] is set) change history. Pages of [PAGE]
 * are fetched with offset pagination.
 */
class HistoryViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val ref: String,
    val path: String?,
) : ViewModel() {

    data class Page(
        val changes: List<ChangeSummary>,
        val total: Int,
        val loadingMore: Boolean = false,
        val moreFailed: String? = null,
    ) {
        /**
         * A first page with total 0 gives hasMore false, so more() does nothing.
         */
        val hasMore get() = changes.size < total
    }

    private val _state = MutableStateFlow<Load<Page>>(Load.Loading)
    val state: StateFlow<Load<Page>> = _state.asStateFlow()

    private var job: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        job = load(_state, job) {
            api.history(owner, name, ref, path, offset = 0, limit = PAGE)
                .let { Page(it.changes, it.total) }
        }
    }

    /** Appends the next page, unless one is already loading or none is left. */
    fun more() {
        // Appending only happens while a page is shown. Calls during Loading or an error state are
        // ignored.
        val page = (_state.value as? Load.Ready<Page>)?.value ?: return
        if (page.loadingMore || !page.hasMore) return
        // The flag is set before launching, so a second call returns early at the check above.
        _state.value = Load.Ready(page.copy(loadingMore = true))
        // Tracked as [job], so a refresh cancels it before it appends to a stale page.
        job = viewModelScope.launch {
            _state.value = try {
                // The offset is the number of changes already loaded.
                val next = api.history(owner, name, ref, path, offset = page.changes.size, limit = PAGE)
                Load.Ready(Page(page.changes + next.changes, next.total))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled append never writes a failure
                // state.
                throw e
            } catch (e: Exception) {
                // On failure the loaded changes are kept and loadingMore is cleared so the append
                // can be retried. The next successful page resets moreFailed to null.
                Load.Ready(page.copy(loadingMore = false, moreFailed = e.userMessage()))
            }
        }
    }

    companion object {
        const val PAGE = 50
    }
}
