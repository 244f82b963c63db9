/*
 * Runs the OAuth device sign-in flow against a hub over HTTP. requestCode posts the client name
 * and scopes to get a device code, and awaitToken then keeps posting that device code until the
 * hub grants a token or ends the flow. Both calls go through post, which returns the status and
 * body text, and decode, which parses successful bodies. whoAmI looks up the user behind a granted
 * token.
 */
package io.cyvavio.android.api

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Waits the given number of milliseconds. */
internal val hubDeviceAuthSleep: suspend (Long) -> Unit = { delay(it) }

/**
 * [DeviceAuth] speaking the hub's device endpoints:
 *   - `POST /api/v1/device/code`  — mint the `user_code` tile + `device_code`
 *   - `POST /api/v1/device/token` — the poll; a non-200 answer carries the OAuth
 *     error that decides whether to keep polling
 *
 * [whoAmI] asks [HubClient.user] for the identity behind a token.
 *
 * The poll delay goes through [sleep], so it can be swapped out.
 */
class HubDeviceAuth(
    private val hub: String,
    private val http: OkHttpClient,
    private val sleep: suspend (Long) -> Unit = hubDeviceAuthSleep,
) : DeviceAuth {

    private val base = "${hub.trimEnd('/')}/api/v1/".toHttpUrl()

    override suspend fun requestCode(client: String, scopes: List<String>): DeviceCode {
        // The client name is capped at 80 characters.
        val body = hubJson.encodeToString(CodeRequest(client.take(80), scopes))
        val (status, text) = post("device/code", body)
        if (status != 200) throw DeviceFlowException.Refused(status, "$hub cannot sign in a device: ${errorDetail(text)}")
        return decode(text, DeviceCode.serializer(), "device/code")
    }

    override suspend fun awaitToken(code: DeviceCode): TokenGrant {
        // Both values are floored at one second; an interval of 5 and expiresIn of 12 give a
        // deadline of 12000 ms.
        var intervalSec = code.interval.coerceAtLeast(1L)
        val deadlineMs = code.expiresIn.coerceAtLeast(1L) * 1000L
        val body = hubJson.encodeToString(TokenRequest(code.deviceCode))
        var elapsed = 0L
        while (true) {
            // Each wait comes before its poll, and elapsed counts only slept time. With interval 5
            // and expiresIn 12, polls happen at 5 s and 10 s, and at 15 s the loop throws Expired
            // without polling.
            sleep(intervalSec * 1000L)
            elapsed += intervalSec * 1000L
            if (elapsed > deadlineMs) throw DeviceFlowException.Expired()

            val (status, text) = post("device/token", body)
            if (status == 200) return decode(text, TokenGrant.serializer(), "device/token")

            // A body that is not a readable OAuth error yields null and falls to Refused. Each
            // slow_down adds 5 seconds to every later wait.
            when (hubJson.runCatching { decodeFromString(OAuthError.serializer(), text) }.getOrNull()?.error) {
                "authorization_pending" -> Unit // keep polling
                "slow_down" -> intervalSec += 5 // poll less often
                "access_denied" -> throw DeviceFlowException.Denied()
                "expired_token" -> throw DeviceFlowException.Expired()
                else -> throw DeviceFlowException.Refused(status, "Signing in failed: HTTP $status: ${errorDetail(text)}")
            }
        }
    }

    override suspend fun whoAmI(token: String): User =
        HubClient(hub, token, http).user()

    private suspend fun post(path: String, json: String): Pair<Int, String> {
        val request = Request.Builder()
            .url(base.resolve(path)!!)
            .header("Accept", "application/json")
            .post(json.toRequestBody(jsonMedia))
            .build()
        return try {
            // The body is read inside use so the response is closed, and a missing body becomes an
            // empty string.
            http.newCall(request).await().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: IOException) {
            throw HubException.Network(e)
        }
    }

    private fun <T> decode(body: String, serializer: KSerializer<T>, what: String): T =
        try {
            hubJson.decodeFromString(serializer, body)
        } catch (e: IllegalArgumentException) {
            throw HubException.Unreadable(what, e)
        }

    @Serializable
    private data class CodeRequest(val client: String, val scopes: List<String>)

    @Serializable
    private data class TokenRequest(@SerialName("device_code") val deviceCode: String)
}
