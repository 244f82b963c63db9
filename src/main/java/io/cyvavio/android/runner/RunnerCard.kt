/*
 * Renders a card that lets the user register this phone as a job runner, start it or deregister
 * it, and shows the runner's current state and its job list. The card reads PhoneRunner's state
 * and jobs flows, so it recomposes whenever either changes. User actions go back out through
 * PhoneRunner or registerAndStart. Two local holders, busy and error, gate the register button and
 * show registration errors. Every start passes through one startRunner lambda, which on Android 13
 * and newer asks for the notification permission before calling PhoneRunner.start.
 */
package io.cyvavio.android.runner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.runner.PhoneRunner.State.Draining
import io.cyvavio.android.runner.PhoneRunner.State.Failed
import io.cyvavio.android.runner.PhoneRunner.State.Leaving
import io.cyvavio.android.runner.PhoneRunner.State.Running
import io.cyvavio.android.runner.PhoneRunner.State.Stopped
import io.cyvavio.android.runner.PhoneRunner.State.Unregistered
import io.cyvavio.android.runner.PhoneRunner.State.Waiting
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.theme.LocalStatusColors
import kotlinx.coroutines.launch

/** The phone-as-runner control: register/deregister plus the live status in plain words, driven by [PhoneRunner]'s observed states. */
@Composable
fun RunnerCard(api: HubApi, hub: String, canWrite: Boolean) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED and resumes afterwards, so the card
    // catches up to the latest state when it is shown again.
    val state = PhoneRunner.state.collectAsStateWithLifecycle()
    val jobs = PhoneRunner.jobs.collectAsStateWithLifecycle()
    // Both holders use remember rather than rememberSaveable, so they survive recomposition but
    // reset when the activity is recreated. While busy is true, the register button stays
    // disabled.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the card leaves the composition, and any registration still
    // running in it is cancelled too.
    val scope = rememberCoroutineScope()

    // Re-read the runner's state once when the card first appears.
    LaunchedEffect(Unit) { PhoneRunner.refresh(context) }

    // The runner is started whether or not POST_NOTIFICATIONS was granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The callback's granted flag is ignored.
        PhoneRunner.start(context)
    }

    @Suppress("NewApi") // the sdk check guards the permission request
    val startRunner: () -> Unit = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission result arrives later, in the launcher callback, so the runner starts
            // there rather than here.
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            PhoneRunner.start(context)
        }
    }

    val colors = LocalStatusColors.current
    Panel(Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("OxygenFlow runner", style = MaterialTheme.typography.titleMedium)

            // The state alone picks the message and its colour. For example, Leaving with
            // noticeSecs 30 reads "finishing a job due within 30 s…", while noticeSecs 0 or below
            // uses the hand-back wording.
            val (summary, tone) = when (val current = state.value) {
                Unregistered -> "Run your repositories' WASM jobs on this phone, while it is charging on Wi-Fi and cool." to
                    MaterialTheme.colorScheme.onSurfaceVariant
                Stopped -> "Registered as ${PhoneRunner.name()}; not running." to
                    MaterialTheme.colorScheme.onSurfaceVariant
                is Waiting -> "Not running: ${current.why}." to MaterialTheme.colorScheme.onSurfaceVariant
                Running -> "Running as ${PhoneRunner.name()}: taking WASM jobs." to colors.ok
                is Draining -> "Draining (${current.why}): finishing its job, then stopping." to colors.warn
                is Leaving -> if (current.noticeSecs > 0) {
                    "Leaving (${current.why}): finishing a job due within ${current.noticeSecs} s, handing back any other, then stopping." to colors.warn
                } else {
                    "Leaving (${current.why}): handing its job back for another runner, then stopping." to colors.warn
                }
                is Failed -> "Stopped: ${current.message}" to colors.bad
            }
            Text(summary, color = tone, style = MaterialTheme.typography.bodyMedium)

            // Each job gets its own line, built from its string form.
            for (job in jobs.value) {
                Text(
                    "▸ $job",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The error shows until the next register click clears it.
            error.value?.let { Text(it, color = colors.bad, style = MaterialTheme.typography.bodyMedium) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only the register button checks canWrite and busy. Start and Deregister are
                // always enabled, and Draining and Leaving show no button, so nothing can
                // interrupt a runner that is winding down.
                when (state.value) {
                    Unregistered -> Button(
                        onClick = {
                            busy.value = true
                            error.value = null
                            scope.launch {
                                // Clearing error before the call hides any earlier failure during
                                // a retry. startRunner is passed in so that a start after
                                // registration goes through the same permission check.
                                registerAndStart(context, api, hub, startRunner, error, busy)
                            }
                        },
                        enabled = canWrite && !busy.value,
                    ) { Text("Register this phone") }

                    is Waiting, Running -> OutlinedButton(onClick = {
                        PhoneRunner.stopByOwner(context)
                    }) { Text("Deregister") }

                    is Draining, is Leaving -> {}

                    Stopped, is Failed -> Button(onClick = { startRunner() }) { Text("Start") }
                }
            }

            // This hint appears exactly when the register button is disabled for lack of write
            // access, not when it is only busy.
            if (!canWrite && state.value == Unregistered) {
                Text(
                    "Sign in again to allow it: offering a runner needs repo:write.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
