/*
 * Fetches one file's text from the hub API as soon as the view model is built, publishing progress
 * and result through a state flow, and lets the screen reload it or check whether the path is
 * Markdown.
 */
package io.cyvavio.android.ui.code

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** One file's full contents at [ref]. */
class FileViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val ref: String,
    val path: String,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<String>>(Load.Loading)
    val state: StateFlow<Load<String>> = _state.asStateFlow()

    private var job: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        // The returned job is kept so the next refresh hands it back to load.
        job = load(_state, job) { api.file(owner, name, ref, path) }
    }

    val isMarkdown: Boolean get() {
        val p = path.lowercase()
        // Matching is case-insensitive, so "README.MD" counts but "notes.mdx" does not.
        return p.endsWith(".md") || p.endsWith(".markdown")
    }
}
