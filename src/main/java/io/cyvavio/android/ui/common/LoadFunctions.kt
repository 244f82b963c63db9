@file:JvmName("LoadKt")

package io.cyvavio.android.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Keep what's already on screen and flag it as refreshing, else show loading. */
internal fun <T> Load<T>.refreshing(): Load<T> = when (this) {
    is Load.Ready -> copy(refreshing = true)
    else -> Load.Loading
}

/**
 * Run [fetch] into [into], cancelling [previous] first.
 */
internal fun <T> ViewModel.load(
    into: MutableStateFlow<Load<T>>,
    previous: Job?,
    fetch: suspend () -> T,
): Job {
    // Cancelled first so an earlier, slower fetch doesn't overwrite this one's result.
    previous?.cancel()
    into.value = into.value.refreshing()
    return viewModelScope.launch {
        into.value = try {
            Load.Ready(fetch())
        } catch (e: CancellationException) {
            // Rethrown so a load cancelled by a newer one or by the ViewModel's scope leaves the
            // state alone.
            throw e
        } catch (e: Exception) {
            Load.failed(e)
        }
    }
}
