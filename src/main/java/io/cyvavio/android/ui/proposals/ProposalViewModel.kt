/*
 * Holds the state behind one proposal's screen: the proposal with its checks in one flow, and the
 * outcome of the latest action in another. Construction starts a refresh, which fetches the
 * proposal and its checks in parallel. Landing, auto-land and reviews all go through act, which
 * allows one action at a time, shows the proposal the server returns, records Done or Failed, then
 * reloads the page. failure turns errors into messages, and dismiss clears the outcome.
 */
package io.cyvavio.android.ui.proposals

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.api.WriteScope
import io.cyvavio.android.api.lackedScope
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads one proposal with its checks, and acts on it. */
class ProposalViewModel(
    private val api: HubApi,
    val owner: String,
    val name: String,
    val number: Long,
) : ViewModel() {

    private val _state = MutableStateFlow<Load<ProposalPage>>(Load.Loading)
    val state: StateFlow<Load<ProposalPage>> = _state.asStateFlow()

    /** An action in flight, if any, and its outcome. */
    private val _action = MutableStateFlow<LandAction>(LandAction.Idle)
    val action: StateFlow<LandAction> = _action.asStateFlow()

    /**
     * Holds the job from the last load and is handed back to load on the next refresh.
     */
    private var job: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        job = load(_state, job) {
            coroutineScope {
                // Checks load alongside the proposal; if they fail, the page
                // still loads, without them.
                val checks = async {
                    // Cancellation is rethrown so it still stops this coroutine; any other error
                    // just leaves the checks as null.
                    try {
                        api.checks(owner, name, number)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
                // The proposal request runs while checks are in flight; if it throws,
                // coroutineScope cancels the checks request too.
                ProposalPage(api.proposal(owner, name, number), checks.await())
            }
        }
    }

    /** Land the proposal now. */
    fun land() = act {
        // The message takes its target from the proposal as it was before landing.
        api.land(owner, name, number) to "Landed #$number into ${it.target}."
    }

    /** Set or clear auto-land. Setting it may land at once, when the checks
     *  are already green. */
    fun setAutoLand(on: Boolean) = act {
        val next = api.setAutoLand(owner, name, number, on)
        // With on true and next.landed set, the server landed it at once, so the second message is
        // shown.
        next to when {
            !on -> "#$number will not land by itself."
            next.landed != null -> "Its checks had passed: landed #$number."
            else -> "#$number will land when its checks pass."
        }
    }

    fun review(verdict: String, body: String) = act {
        // The result is not used; the page keeps the current proposal until the refresh after the
        // action.
        api.review(owner, name, number, verdict, body.trim())
        // Any verdict other than the two named ones is reported as a comment.
        it to when (verdict) {
            "approve" -> "Approved #$number."
            "request_changes" -> "Asked for changes on #$number."
            else -> "Commented on #$number."
        }
    }

    fun dismiss() {
        _action.value = LandAction.Idle
    }

    private fun act(work: suspend (Proposal) -> Pair<Proposal, String>) {
        // Actions are ignored until the page has loaded.
        val page = _state.value.valueOrNull ?: return
        // A second tap while an action runs does nothing.
        if (_action.value == LandAction.Working) return
        _action.value = LandAction.Working
        viewModelScope.launch {
            _action.value = try {
                val res = work(page.proposal)
                // Show the returned proposal at once.
                _state.value = Load.Ready(page.copy(proposal = res.first))
                LandAction.Done(res.second)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled action ends here without the refresh below.
                throw e
            } catch (e: Exception) {
                failure(e)
            }
            // Reload the page after every action, failed or not.
            refresh()
        }
    }

    companion object {
        /**
         * Order matters: a missing write scope wins over a 409, and anything else falls back to
         * the exception's general message.
         */
        fun failure(e: Exception): LandAction.Failed =
            when {
                e.lackedScope == WriteScope -> LandAction.Failed(
                    "This phone was signed in to read only. Sign in again to allow landing.",
                    needsWrite = true,
                )
                // 409: show the server's own explanation.
                e is HubException.Http && e.status == 409 -> LandAction.Failed(e.detail)
                else -> LandAction.Failed(e.userMessage())
            }
    }
}
