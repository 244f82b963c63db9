package io.cyvavio.android.secondfactor

import androidx.compose.runtime.MutableState

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException

import java.util.concurrent.CancellationException

/**
 * Add this phone as a second factor. The phone makes a key, and only keeps
 * it once the hub agrees; a key the hub refuses is forgotten, so nothing is
 * left that the hub does not know about.
 *
 * @param api The Hub API.
 * @param onChanged Called once the second factor has been added.
 * @param code The multi factor auth code state to read.
 * @param on The secondFactor on state to update.
 * @param asking Whether the multi factor code is being asked for.
 * @param error The error state to set on error.
 * @param working Whether the add is working.
 */
internal suspend fun secondFactorAdd(
    api: HubApi,
    onChanged: () -> Unit,
    code: MutableState<String>,
    on: MutableState<Boolean>,
    asking: MutableState<Boolean>,
    error: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        val key = PhoneKey.create()
        // The key is kept only if this call returns; any failure below deletes it again.
        api.addAuthenticator(key, code.value)
        on.value = true
        asking.value = false
        onChanged()
    } catch (e: CancellationException) {
        // Cancellation must propagate rather than show up as an error.
        throw e
    } catch (e: HubException) {
        PhoneKey.delete()
        error.value = e.message ?: "The hub refused it."
    } catch (e: Exception) {
        // Any other failure, including PhoneKey.create itself, lands here.
        PhoneKey.delete()
        error.value =
            "This phone could not make a key: ${e.message ?: e::class.simpleName}. " +
                "A screen lock is needed."
    } finally {
        // Cleared on every path, cancellation included, so the add never stays marked as working.
        working.value = false
    }
}
