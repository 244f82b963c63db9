package io.cyvavio.android.secondfactor

import androidx.compose.runtime.MutableState

import io.cyvavio.android.api.HubApi

import java.util.concurrent.CancellationException

/**
 * Remove this phone as a second factor: the hub forgets the key, and so do
 * we. Do the hub first — if it cannot be reached, nothing is forgotten.
 *
 * @param api The Hub API.
 * @param onChanged Called once the second factor has been removed.
 * @param on The secondFactor on state to update.
 * @param error The error state to set on error.
 * @param working Whether the removal is working.
 */
internal suspend fun secondFactorRemove(
    api: HubApi,
    onChanged: () -> Unit,
    on: MutableState<Boolean>,
    error: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        api.removeAuthenticator()
        // Reached only once the hub has forgotten the key; if that call throws, the key and the on
        // state stay as they were.
        PhoneKey.delete()
        on.value = false
        onChanged()
    } catch (e: CancellationException) {
        // Cancellation propagates rather than being shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "The hub could not be reached."
    } finally {
        working.value = false
    }
}
