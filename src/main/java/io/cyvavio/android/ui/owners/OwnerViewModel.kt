package io.cyvavio.android.ui.owners

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.Owner
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Page for one owner name: the owner's account (or organisation), that owner's repositories
 * and that owner's open projects.
 */
class OwnerViewModel(
    private val api: HubApi,
    val name: String,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<OwnerPage>>(Load.Loading)

    /** The page's load state, exposed read-only. */
    val state: StateFlow<Load<OwnerPage>> = _state.asStateFlow()

    private var job: Job? = null

    init {
        refresh()
    }

    /** Starts (re)loading the page, passing on the previous load job. */
    fun refresh() {
        job = load(_state, job) {
            // coroutineScope ties both fetches to this block, so if the owner lookup throws, they
            // are cancelled before the error leaves.
            coroutineScope {
                // Repositories of this owner, newest update first.
                val repos = async {
                    // Owner matching ignores case, so "Foo" and "foo" select the same
                    // repositories.
                    api.repositories()
                        .filter { it.owner.equals(name, ignoreCase = true) }
                        .sortedByDescending { it.updatedMs }
                }
                // Open projects of this owner; a failed fetch yields an empty list.
                val projects = async {
                    runCatching { api.projects(name) }
                        .getOrDefault(emptyList())
                        .filterNot { it.closed }
                }
                // Try the name as a user account first; on a 404 load it as an organisation.
                val owner: Owner =
                    try {
                        Owner.Person(api.account(name))
                    } catch (e: HubException.Http) {
                        // Only a 404 falls back to the organisation; any other status, or a
                        // failure of the organisation lookup itself, fails the whole page.
                        if (e.status == 404) Owner.Org(api.organisation(name)) else throw e
                    }
                // Both lists were fetched alongside the owner lookup; awaiting here only collects
                // them.
                OwnerPage(owner, repos.await(), projects.await())
            }
        }
    }
}
