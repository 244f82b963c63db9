package io.cyvavio.android.secondfactor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.PendingApproval
import io.cyvavio.android.api.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shows the one unanswered request waiting for this phone, and turns a
 * verdict into an answer: sign the message bytes with whatever holds the
 * key, send the signature up. A signature that does not finish sends
 * nothing -- only an approval or an explicit deny does.
 */
class ApprovalsViewModel(private val api: HubApi) : ViewModel() {

    private val _waiting = MutableStateFlow<PendingApproval?>(null)
    val waiting: StateFlow<PendingApproval?> = _waiting.asStateFlow()

    private val _said = MutableStateFlow<String?>(null)
    val said: StateFlow<String?> = _said.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Ids answered from this phone; never cleared, so a request listed again is not shown again.
     */
    private val done = LinkedHashSet<String>()

    /** Asks the service once; failures stay quiet. */
    suspend fun check() {
        val all = try {
            api.approvals()
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of counting as a quiet failure.
            throw e
        } catch (e: Exception) {
            return
        }
        // While an answer is in flight a poll never replaces the shown request, and requests
        // answered here stay hidden even if still listed.
        if (!_busy.value) _waiting.value = all.firstOrNull { it.id !in done }
    }

    /** Checks again at this pace until cancelled. */
    suspend fun watch(everyMs: Long = 3000) {
        while (true) {
            check()
            // The first check runs at once; the wait comes after.
            delay(everyMs)
        }
    }

    /** Signs with whatever the caller holds; null means it did not finish. */
    fun approve(a: PendingApproval, number: Long, sign: suspend (ByteArray) -> ByteArray?) {
        viewModelScope.launch {
            _busy.value = true
            try {
                val sig = sign(ApprovalMessage.of(a.id, number, true))
                if (sig != null) {
                    val answered = api.answerApproval(a.id, true, number, sig.toHex())
                    // Any state other than "approved" is reported as a wrong number.
                    _said.value = if (answered.state == "approved")
                        if (a.kind == "signin") "Approved: the browser is signing in." else "Approved."
                    else
                        "That was not the number the browser showed, so it was refused. Start again in the browser."
                    finish(a)
                } else {
                    // Nothing is sent and the request stays shown, so it can be tried again.
                    _said.value = "Not approved: the phone's check did not finish."
                }
            } catch (e: HubException) {
                _said.value = e.message ?: "The hub did not take the answer."
                // The hub replied, so the request counts as answered.
                finish(a)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures leave the request open for another try.
                _said.value = "Not approved: ${e.userMessage()}"
            } finally {
                _busy.value = false
            }
        }
    }

    /** An explicit deny from this phone -- never a cancelled signature. */
    fun deny(a: PendingApproval) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // A deny carries no number or signature, so 0 and an empty string are sent.
                api.answerApproval(a.id, false, 0, "")
                _said.value = "Refused. If that was not you, change your password."
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _said.value = "Refused here; the hub could not be told."
            } finally {
                _busy.value = false
                // Finished even when the hub was not told, so a refused request is not shown
                // again.
                finish(a)
            }
        }
    }

    fun shown() { _said.value = null }

    private fun finish(a: PendingApproval) {
        done.add(a.id)
        if (_waiting.value?.id == a.id) _waiting.value = null
    }
}
