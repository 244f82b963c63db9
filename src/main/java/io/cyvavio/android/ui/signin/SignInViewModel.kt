package io.cyvavio.android.ui.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.cyvavio.android.api.DeviceAuth
import io.cyvavio.android.api.DeviceFlowException
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.normalizeHubUrl
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.auth.Session
import io.cyvavio.android.auth.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the device-authorization sign-in: it asks the hub for a code, shows it, and waits for the
 * user to approve it. Depends on a SessionManager and on a function from a hub URL to a
 * DeviceAuth rather than the API itself.
 */
class SignInViewModel(
    private val sessions: SessionManager,
    private val authFor: (String) -> DeviceAuth,
    private val clientName: String,
    defaultHub: String,
) : ViewModel() {
    private val _hub = MutableStateFlow(sessions.lastHub ?: defaultHub)
    val hub: StateFlow<String> = _hub.asStateFlow()

    private val _state = MutableStateFlow<SignInState>(SignInState.Idle())
    val state: StateFlow<SignInState> = _state.asStateFlow()

    /** Carried through from the session manager: what ended an earlier session. */
    val ended: StateFlow<String?> = sessions.ended

    private var job: Job? = null

    fun setHub(value: String) {
        _hub.value = value
        // Typing clears an earlier error message, but never interrupts an attempt in progress.
        if (_state.value is SignInState.Idle) _state.value = SignInState.Idle()
    }

    /** Begin sign-in: request a code, show it, then wait for the user to approve it. */
    fun signIn() {
        // Only one attempt runs at a time; a repeated tap while one is active is ignored.
        if (job?.isActive == true) return
        val hub = normalizeHubUrl(_hub.value)
        if (hub == null) {
            _state.value = SignInState.Idle("Enter the hub's HTTPS address, such as https://hub.example.")
            return
        }
        // Shows the normalized address in the field, and that form is remembered for next time.
        _hub.value = hub
        sessions.rememberHub(hub)
        // A new attempt hides the notice about how the earlier session ended.
        sessions.dismissEnded()

        job = viewModelScope.launch {
            try {
                _state.value = SignInState.Requesting
                val auth = authFor(hub)
                val code = auth.requestCode(clientName)
                _state.value = SignInState.Approving(code)

                // Waits for the user to approve the code.
                val grant = auth.awaitToken(code)

                _state.value = SignInState.Finishing
                val who = try {
                    auth.whoAmI(grant.accessToken)
                } catch (denied: HubException.Http) {
                    // On a 403 from whoAmI, fall back to the username that came with the grant.
                    if (denied.status == 403 && grant.username.isNotBlank()) {
                        sessions.signedIn(
                            Session(hub = hub, username = grant.username, token = grant.accessToken, scopes = grant.scopes),
                        )
                        _state.value = SignInState.Idle()
                        // Skips the normal signedIn below, so the session is recorded only once.
                        return@launch
                    }
                    throw denied
                }
                sessions.signedIn(Session(hub = hub, username = who.username, token = grant.accessToken, scopes = grant.scopes))
                _state.value = SignInState.Idle()
            } catch (error: CancellationException) {
                // Must stay ahead of the Exception catch, which would otherwise swallow
                // cancellation and overwrite the Idle state that cancel() already set.
                throw error // cancellation is not an error to report
            } catch (error: DeviceFlowException) {
                // These messages are shown as they are; other failures go through userMessage().
                _state.value = SignInState.Idle(error.message)
            } catch (error: Exception) {
                _state.value = SignInState.Idle(error.userMessage())
            }
        }
    }

    /** Stop waiting for approval and give up this sign-in attempt. */
    fun cancel() {
        job?.cancel()
        job = null
        // Set here because a cancelled attempt rethrows without touching the state.
        _state.value = SignInState.Idle()
    }
}
