package io.cyvavio.android.ui.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.Board
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.ProjectCard
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Board [number] of [owner]: its columns and cards, and moving a card to another column. */
class BoardViewModel(
    private val api: HubApi,
    val owner: String,
    val number: Long,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<Board>>(Load.Loading)
    val state: StateFlow<Load<Board>> = _state.asStateFlow()

    // A refused move shows apart from the board, which stays as the hub has it.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var job: Job? = null

    init {
        reload()
    }

    fun reload() {
        job = load(_state, job) { api.board(owner, number) }
    }

    /** Moves [card] to [column], then shows the board as the hub now has it; a failure goes to [error]. */
    fun move(card: ProjectCard, column: String) {
        _error.value = null
        viewModelScope.launch {
            try {
                api.moveCard(owner, number, card.id, column)
                _state.value = Load.Ready(api.board(owner, number))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.userMessage()
            }
        }
    }
}
