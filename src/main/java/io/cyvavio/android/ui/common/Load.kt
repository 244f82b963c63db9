package io.cyvavio.android.ui.common

import io.cyvavio.android.api.userMessage

/** Each screen's data state: loading, failed, or ready to show. */
sealed interface Load<out T> {
    /**
     * Null for Loading and Failed, and also for a Ready whose value is itself null.
     */
    val valueOrNull: T? get() = (this as? Ready)?.value

    data object Loading : Load<Nothing>

    /** A failure, carried as a message for the user. */
    data class Failed(val message: String) : Load<Nothing>

    data class Ready<T>(val value: T, val refreshing: Boolean = false) : Load<T>

    companion object {
        fun failed(e: Throwable): Failed = Failed(e.userMessage())
    }
}
