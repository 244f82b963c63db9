package io.cyvavio.android.runner

import android.content.Context
import androidx.compose.runtime.MutableState
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.userMessage
import java.util.concurrent.CancellationException

/** Enroll this phone as a runner, then start running. The busy flag clears
 * whether the work finished, threw, or was cancelled. */
suspend fun registerAndStart(
    context: Context,
    api: HubApi,
    hub: String,
    start: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        PhoneRunner.register(context, api, hub)
        start()
    } catch (e: CancellationException) {
        // Rethrown so a cancelled caller still sees cancellation instead of an error message; the
        // finally block still clears busy.
        throw e
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}
