package io.cyvavio.android.ui.issues

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Issue
import io.cyvavio.android.api.userMessage
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Opens a new issue on a repo; [created] holds it once the hub has it.
 */
class NewIssueViewModel(private val api: HubApi, val owner: String, val name: String) : ViewModel() {

    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _created = MutableStateFlow<Issue?>(null)
    val created: StateFlow<Issue?> = _created.asStateFlow()

    /** Sends the issue, one request at a time; a blank title is not sent. */
    fun open(title: String, body: String) {
        if (title.isBlank() || _working.value) return
        _working.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                _created.value = api.createIssue(owner, name, title.trim(), body.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.userMessage()
            } finally {
                _working.value = false
            }
        }
    }
}
