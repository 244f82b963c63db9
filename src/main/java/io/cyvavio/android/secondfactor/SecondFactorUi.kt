/*
 * Composables for using this phone as a web second factor. SecondFactorCard first asks the hub
 * whether an authenticator marked as this device exists and checks that the local PhoneKey is
 * present. It then offers either removal or an enrollment dialog that creates a key and sends its
 * public half with an authenticator code. ApprovalSheet polls ApprovalsViewModel while the screen
 * is resumed and shows its messages as toasts. For the pending approval it shows a dialog that
 * cannot be dismissed and answers through the view model's approve or deny.
 */
package io.cyvavio.android.secondfactor

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubException
import io.cyvavio.android.api.userMessage
import io.cyvavio.android.ui.common.Panel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The phone's second-factor pieces, as composables: the card that turns the channel on
 * and off, and the sheet that asks to approve a sign-in or a sensitive change.
 */

/**
 * The second-factor card: offers to make this phone the second factor (after checking
 * a six-digit code from the authenticator app), and offers to remove it again.
 */
@Composable
fun SecondFactorCard(api: HubApi, onChanged: () -> Unit = {}) {
    // Jobs launched from this scope are cancelled when the card leaves composition, which is why
    // each catch rethrows CancellationException before the general Exception branch.
    val scope = rememberCoroutineScope()
    // null while unknown, true when this phone is enrolled and holds its key.
    var on by remember { mutableStateOf<Boolean?>(null) }
    var showCode by remember { mutableStateOf(false) }
    // Shared by the card buttons and the enroll dialog: while a hub call runs, every button is
    // disabled and the dialog refuses to close.
    var busy by remember { mutableStateOf(false) }
    // One error slot feeds both the card text and the dialog text, so a message set during
    // enrollment stays visible on the card after the dialog closes.
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once each time the card enters composition. Both the hub listing and the local key must
    // agree; either one missing shows the card as off.
    LaunchedEffect(Unit) {
        on = try {
            api.authenticators().any { it.isThis } && PhoneKey.exists()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Can't tell if the second factor is on (offline, mostly): show it as off.
            false
        }
    }
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Second factor", style = MaterialTheme.typography.titleMedium)
            Text(
                if (on == true) "This phone approves your sign-ins and sensitive changes on the web: pick the number the browser shows, then your fingerprint, face or PIN."
                else "Approve sign-ins on the web with this phone instead of typing a code. Needs two-factor sign-in turned on (Settings \u203a Security on the hub).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            when (on) {
                null -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                // Clears any earlier message so the dialog opens without a stale error.
                false -> FilledTonalButton(onClick = { error = null; showCode = true }, enabled = !busy) { Text("Use this phone") }
                true -> OutlinedButton(onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // The hub is told first, then the local key is deleted. If the hub
                            // call throws, the key is kept and the card stays on.
                            api.removeAuthenticator()
                            // on becomes false only when PhoneKey.delete() returns true; otherwise
                            // the card keeps showing the phone as enrolled.
                            if (PhoneKey.delete()) on = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            busy = false
                            // Called in finally, so the parent is notified after a failed removal
                            // as well as a successful one.
                            onChanged()
                        }
                    }
                }, enabled = !busy) { Text("Remove this phone") }
            }
        }
    }
    if (showCode) {
        // Remembered inside the if, so the text is dropped when the dialog closes and each opening
        // starts empty.
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!busy) showCode = false },
            confirmButton = {
                TextButton(onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            // The key is created before the hub sees the code. The HubException,
                            // KeysMissing and generic branches delete it again, so a refused
                            // enrollment leaves no local key behind.
                            val publicKey = PhoneKey.create()
                            api.enroll(publicKey, code)
                            on = true
                            showCode = false
                        } catch (e: HubException) {
                            PhoneKey.delete()
                            error = "The hub refused the code. Request a fresh one and try again (${e.message})."
                        } catch (e: KeysMissing) {
                            // Two-factor sign-in is off on the hub: undo the enrollment.
                            PhoneKey.delete()
                            // Removal is tried at most twice, the second time only if the first
                            // fails. Any failure of the second attempt is swallowed so the message
                            // below still shows.
                            runCatching { api.removeAuthenticator() }
                                .onFailure { runCatching { api.removeAuthenticator() } }
                            error = "Turn on two-factor sign-in on the hub first (Settings › Security), then try again."
                            showCode = false
                            // The hub may have recorded the enrollment before refusing it, so the
                            // parent is told something may have changed.
                            onChanged()
                        } catch (e: KeyStoreNotProtected) {
                            error = e.message
                            showCode = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            PhoneKey.delete()
                            // Other failures keep the dialog open with the code intact, so the
                            // user can retry.
                            error = e.userMessage()
                        } finally {
                            busy = false
                        }
                    }
                }, enabled = code.length >= 6 && !busy) { Text("Enroll") }
            },
            dismissButton = { TextButton(onClick = { showCode = false }, enabled = !busy) { Text("Cancel") } },
            title = { Text("Use this phone") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enter the six-digit code your authenticator app shows now. It stays the way in if this phone is lost.")
                    // Input keeps only digits and at most eight of them, and Enroll needs at least
                    // six. For example, typing "12-34 56" yields "123456", which enables the
                    // button.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter(Char::isDigit).take(8) },
                        label = { Text("Code") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }
}

/**
 * The approval prompt: pick the number the browser shows, or deny.
 */
@Composable
fun ApprovalSheet(vm: ApprovalsViewModel) {
    // Poll while the app is on screen, stop while it isn't.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. repeatOnLifecycle cancels the loop when the screen drops below
    // RESUMED and restarts it on resume, so every resume checks at once and then every 30 seconds.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                vm.check()
                delay(30_000)
            }
        }
    }

    val context = LocalContext.current
    val waiting by vm.waiting.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val said by vm.said.collectAsStateWithLifecycle()
    // Messages from the view model show once as a toast.
    LaunchedEffect(said) {
        // Keyed on said, so a message is toasted once per change of value, then acknowledged to
        // the view model with shown().
        said?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            vm.shown()
        }
    }

    // With nothing waiting, the composable returns here and draws no dialog.
    val approval = waiting ?: return
    // The empty onDismissRequest ignores back presses and taps outside, so only a number or "Not
    // me" answers. The title treats only kind "signin" as a sign-in; any other kind gets the
    // generic question.
    AlertDialog(
        onDismissRequest = {}, // has to be answered
        title = { Text(if (approval.kind == "signin") "Is this you signing in?" else "Is this you?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(approval.what)
                Text("Pick the number your browser shows.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One button per offered number. Tapping it hands the approval, the chosen
                    // number and a signing callback to vm.approve, which decides when to call
                    // approvalSign on the bytes it supplies.
                    approval.choices.forEach { number ->
                        FilledTonalButton(
                            onClick = { vm.approve(approval, number) { bytes -> approvalSign(context, approval, bytes) } },
                            enabled = !busy,
                        ) { Text("$number", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { vm.deny(approval) }, enabled = !busy) { Text("Not me") } },
    )
}
