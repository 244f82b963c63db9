package io.cyvavio.android.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Unknown fields are ignored, nulls are not written, and null or invalid input values
 * fall back to the property defaults.
 */
internal val hubJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
}

internal val jsonMedia = "application/json".toMediaType()

/** Builds the HTTP client used for calls to the hub. */
internal fun hubHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

/**
 * Normalizes what the user typed into an origin the app can send credentials to:
 * bare host → https; any scheme other than https is refused, as are a query or fragment.
 */
internal fun normalizeHubUrl(input: String): String? {
    // Scheme-less input gains https; trailing slashes are dropped.
    val raw = input.trim().ifEmpty { return null }
    // Input without "://" is treated as a bare host and gets https in front.
    val withScheme = if ("://" in raw) raw else "https://$raw"
    val candidate = withScheme.trimEnd('/')
    // A malformed URI throws here and counts as a refusal, the same as a missing host.
    val uri = runCatching { java.net.URI(candidate) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() != "https" || uri.host.isNullOrBlank()) return null
    if (uri.query != null || uri.fragment != null) return null
    // The trimmed text is returned as typed, not rebuilt from the parsed URI.
    return candidate
}

/** Awaits an OkHttp call, propagating coroutine cancellation by cancelling the request. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { runCatching { cancel() } }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = cont.resume(response)
        override fun onFailure(call: Call, e: IOException) {
            // Cancelling the call also reports a failure here, and that failure is dropped once
            // the coroutine is cancelled.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
    })
}

/** Pulls the useful detail out of a Problem/OAuth error body, else the start of the body itself. */
internal fun errorDetail(body: String): String {
    // A Problem detail wins over an OAuth description, and blank values fall through to the next
    // format.
    runCatching { hubJson.decodeFromString(Problem.serializer(), body) }.getOrNull()
        ?.detail?.takeIf { it.isNotBlank() }?.let { return it }
    runCatching { hubJson.decodeFromString(OAuthError.serializer(), body) }.getOrNull()
        ?.description?.takeIf { it.isNotBlank() }?.let { return it }
    // The cap keeps a long non-JSON body, such as an HTML page, out of the message.
    return body.trim().take(200)
}

/** The scope named in a 403 detail like "Key lacks the ws.write scope", else null. */
internal val Throwable.lackedScope: String?
    get() {
        val http = this as? HubException.Http ?: return null
        if (http.status != 403) return null
        // The group stops at whitespace, so "lacks the ws.write scope" yields "ws.write".
        return Regex("lacks the (\\S+) scope").find(http.detail)?.groupValues?.get(1)
    }

/** The message shown to the user for a failure. */
internal fun Throwable.userMessage(): String = when (this) {
    is HubException.Http -> when (status) {
        401 -> "Your sign-in has ended. Sign in again."
        403 -> "Not allowed: $detail"
        404 -> "Not found: $detail"
        in 500..599 -> "The hub had a problem ($status). Try again in a moment."
        else -> detail.ifBlank { "The hub said HTTP $status." }
    }
    is HubException.Network ->
        "Can't reach the hub. Check your connection and try again."
    is HubException.Unreadable ->
        "The hub's answer couldn't be read. The app may need an update."
    else -> message ?: "Something went wrong."
}
