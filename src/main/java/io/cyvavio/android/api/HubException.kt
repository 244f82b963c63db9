package io.cyvavio.android.api

import java.io.IOException

/** Something went wrong talking to the hub. */
sealed class HubException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** The hub answered with a failure status. */
    class Http(val status: Int, val detail: String) : HubException("HTTP $status: $detail")

    /** The hub could not be reached at all. */
    class Network(cause: IOException) : HubException(cause.message ?: "network error", cause)

    /** The hub answered, but in a form we could not read. */
    class Unreadable(what: String, cause: Throwable) : HubException("unexpected answer to $what", cause)
}
