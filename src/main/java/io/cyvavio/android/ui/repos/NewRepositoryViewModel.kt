package io.cyvavio.android.ui.repos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.StarterAssistant
import io.cyvavio.android.api.Visibility
import io.cyvavio.android.api.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Makes a repository and, optionally, has an assistant draft its starter files.
 */
class NewRepositoryViewModel(
    private val api: HubApi,
    val username: String,
    private val pollMs: Long = 2_000,
    private val pollFor: Int = 180,
) : ViewModel() {
    /** The signed-in user first, then their organizations: where a new repository can be owned. */
    private val _owners = MutableStateFlow(listOf(username))
    val owners: StateFlow<List<String>> = _owners.asStateFlow()

    private val _assistants = MutableStateFlow<List<StarterAssistant>>(emptyList())
    val assistants: StateFlow<List<StarterAssistant>> = _assistants.asStateFlow()

    private var asking: Job? = null

    private val _making = MutableStateFlow<Making>(Making.Idle)
    val making: StateFlow<Making> = _making.asStateFlow()

    init {
        viewModelScope.launch {
            val orgs = try {
                api.userOrgs().map { it.name }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so clearing the ViewModel stops the coroutine instead
                // of being treated as a failure.
                throw e
            } catch (e: Exception) {
                return@launch // organizations are an option, not required
            }
            // The username stays first, and an organization with the same name is dropped so it is
            // not listed twice.
            _owners.value = listOf(username) + orgs.filterNot { it == username }
        }
        assistantsFor(username)
    }

    /** The assistants allowed to starter-draft for [owner]; a newer call cancels the one before. */
    fun assistantsFor(owner: String) {
        // Cancelling the earlier request keeps a slow answer for a previous owner from overwriting
        // the list for the current one.
        asking?.cancel()
        asking = viewModelScope.launch {
            // On failure no assistant is offered.
            _assistants.value = try {
                api.starterAssistants(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
    }

    /** Create [name] under [owner]. When [ask] is set and an assistant may starter-draft for
     *  that owner, draft from it; otherwise stop at the created repository. */
    fun create(
        owner: String,
        name: String,
        description: String,
        visibility: Visibility,
        ask: String,
    ) {
        // A second call while the repository is being created is ignored, so a double tap makes
        // one repository.
        if (_making.value is Making.Creating) return
        // A blank name is rejected before the state changes, so the form stays as it was.
        if (name.isBlank()) return
        _making.value = Making.Creating
        viewModelScope.launch {
            val repo = try {
                api.createRepository(owner, name.trim(), description.trim(), visibility)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HubException.Http) {
                // A token without `repo:admin` can't create: turn the bare 403 into
                // what to do about it.
                val base = e.userMessage()
                val msg = if (e.status == 403) {
                    "$base (making repositories needs this phone to be allowed repo:admin: " +
                        "sign out and in again to allow it)"
                } else {
                    base
                }
                _making.value = Making.Failed(msg)
                return@launch
            } catch (e: Exception) {
                _making.value = Making.Failed(e.userMessage())
                return@launch
            }
            // Only the first offered assistant is used, from whichever owner assistantsFor last
            // asked about.
            val assistant = _assistants.value.firstOrNull()
            if (ask.isBlank() || assistant == null) {
                _making.value = Making.Done(repo, emptyList(), "")
                return@launch
            }
            draft(repo, ask.trim(), assistant.name)
        }
    }

    private suspend fun draft(repo: Repository, ask: String, assistant: String) {
        try {
            api.startStarter(repo.owner, repo.name, ask)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The repository goes with the failure because it already exists even though the draft
            // never started.
            _making.value = Making.Failed(
                "The repository was made, but its starter was not: ${e.userMessage()}",
                repo,
            )
            return
        }
        _making.value = Making.Drafting(repo, assistant)
        // At most pollFor status reads, each after a pollMs wait: with the defaults, 180 × 2,000
        // ms = 360 s before giving up.
        repeat(pollFor) {
            delay(pollMs)
            val status = try {
                api.starterStatus(repo.owner, repo.name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed status read still uses up one of the pollFor attempts.
                return@repeat // keep polling
            }
            // Any other status, such as a pending one, falls through and polling goes on.
            when (status.status) {
                "done" -> {
                    // The hub's assistant name wins; the one picked here is used only when the hub
                    // reports none.
                    val who = status.assistant.ifBlank { assistant }
                    _making.value =
                        Making.Done(repo, status.files, who)
                    return
                }
                "failed" -> {
                    val who = status.assistant.ifBlank { assistant }
                    _making.value = Making.Failed(
                        "The repository was made, but $who could not draft it: ${status.error}",
                        repo,
                    )
                    return
                }
                "none" -> {
                    // The hub restarted while the draft was pending; without this arm the
                    // polling only ends by timing out.
                    _making.value = Making.Failed(
                        "The repository was made; the hub restarted while its starter was drafted, " +
                            "so it has no files yet.",
                        repo,
                    )
                    return
                }
            }
        }
        // Not fatal: the hub may still finish it later.
        _making.value = Making.Failed(
            "The repository was made; its starter is taking long, and may still arrive.",
            repo,
        )
    }
}
