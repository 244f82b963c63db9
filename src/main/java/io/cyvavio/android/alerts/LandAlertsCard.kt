/*
 * Shows a card that registers this phone for land alerts. Its button fetches the Firebase push
 * token and sends it to the hub through the session's API, together with the hex public key
 * derived from a locally kept secret. The hub's answer becomes the card's state, and a failure
 * becomes an error line under it. The native core makes the secret on first use, and it is stored
 * Base64-encoded in private preferences, so later registrations reuse the same key pair.
 */
package io.cyvavio.android.alerts

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.firebase.messaging.FirebaseMessaging
import io.cyvavio.android.CyvaVioApp
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.secondfactor.toHex
import io.cyvavio.android.ui.common.Panel
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import uniffi.rust_core.alertNewSecret
import uniffi.rust_core.alertPublicKey

/**
 * Land alerts: a notification on this phone when a proposal lands. The hub seals each alert to this
 * phone's public key and sends it by push; only the secret kept here opens it.
 */
@Composable
fun LandAlertsCard() {
    val context = LocalContext.current
    // Without a signed-in API the card draws nothing.
    val api = (context.applicationContext as CyvaVioApp).container.sessions.api() ?: return
    val scope = rememberCoroutineScope()
    // null until registered from this card; then whether the hub can reach this phone.
    var on by remember { mutableStateOf<Boolean?>(null) }
    // True while a registration runs; it disables the button so taps cannot start a second one.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Panel(Modifier.fillMaxWidth()) {
        ListItem(
            headlineContent = { Text("Land alerts") },
            supportingContent = {
                Text(
                    when (on) {
                        null -> "Get a notification on this phone when a proposal lands."
                        true -> "This phone is told when proposals land."
                        false -> "The hub can't reach this phone."
                    },
                )
            },
            leadingContent = { Icon(Icons.Outlined.NotificationsActive, null) },
            trailingContent = {
                TextButton(onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val token = FirebaseMessaging.getInstance().token.await()
                            on = api.registerPush(token, alertPublicKey(alertSecret(context)).toHex())
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Any other failure, from the token fetch or from the hub, is shown
                            // below and leaves on as it was.
                            error = e.userMessage()
                        } finally {
                            // The button is enabled again after success, failure and cancellation
                            // alike.
                            busy = false
                        }
                    }
                }, enabled = !busy) { Text(if (on == null) "Turn on" else "Register again") }
            },
        )
        error?.let {
            Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The secret that opens this phone's alerts: made once by the native core, then kept in the app's preferences. */
internal fun alertSecret(context: Context): ByteArray {
    val prefs = context.getSharedPreferences("alerts", Context.MODE_PRIVATE)
    // A stored secret is decoded and returned as it is, so the public key sent to the hub stays
    // the same between registrations.
    prefs.getString("secret", null)?.let { return Base64.getDecoder().decode(it) }
    return alertNewSecret().also { prefs.edit().putString("secret", Base64.getEncoder().encodeToString(it)).apply() }
}
