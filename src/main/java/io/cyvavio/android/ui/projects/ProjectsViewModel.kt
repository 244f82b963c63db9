/*
 * Gathers the open projects of the user and of every organisation they belong to into one list
 * that a screen observes through state. Construction starts the first load, and each reload starts
 * another, keeping the Job that load returns so the next call can pass it back.
 */
package io.cyvavio.android.ui.projects

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Project
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The open project boards [username] and their organisations keep, newest update first. */
class ProjectsViewModel(
    private val api: HubApi,
    private val username: String,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<List<Project>>>(Load.Loading)
    val state: StateFlow<Load<List<Project>>> = _state.asStateFlow()

    private var job: Job? = null

    init {
        reload()
    }

    fun reload() {
        job = load(_state, job) {
            coroutineScope {
                // The user's own projects start loading while the organisations are looked up. A
                // failure here makes the whole block throw. A failing organisation lookup or
                // organisation list only counts as empty. The merged list drops closed projects
                // and sorts by updatedMs, newest first.
                val own = async { api.projects(username) }
                // An organisation whose boards can't be read adds none, as on the owner page.
                val orgs = runCatching { api.userOrgs() }.getOrDefault(emptyList())
                    .map { org -> async { runCatching { api.projects(org.name) }.getOrDefault(emptyList()) } }
                (listOf(own) + orgs).awaitAll().flatten()
                    .filterNot { it.closed }
                    .sortedByDescending { it.updatedMs }
            }
        }
    }
}
