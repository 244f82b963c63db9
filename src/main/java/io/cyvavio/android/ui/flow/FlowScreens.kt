/*
 * Compose screens for pipeline runs: a repository's run list, one run with its jobs and run
 * controls, and one job's log. Each screen collects a view model's state flow with
 * collectAsStateWithLifecycle. The run list and run screens hand the resulting Load value to
 * LoadContent with the view model's refresh as retry, while the log screen branches on Load itself
 * and retries through vm.retry. statusLook turns a status string into an icon and tint, and
 * StatusIcon and RunRow use that pair. RunScreen owns the expedite dialog's open flag and closes
 * the dialog before handing the typed reason to vm.expedite.
 */
package io.cyvavio.android.ui.flow

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.FlowJob
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.ErrorState
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.LoadingState
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.LocalStatusColors

/** Icon + tint for a job/run status. */
@Composable
fun statusLook(status: String): Pair<ImageVector, Color> {
    // The theme's ok, bad and warn colours mark passed, failed or error, and running. Every other
    // status takes the surface-variant colour, so "error" gives the Error icon in c.bad.
    val c = LocalStatusColors.current
    // Matching is exact and case-sensitive: "Passed" or any unlisted status falls through to the
    // hourglass.
    return when (status) {
        "passed" -> Icons.Outlined.CheckCircle to c.ok
        "failed", "error" -> Icons.Outlined.Error to c.bad
        "running" -> Icons.Outlined.PlayCircle to c.warn
        "skipped" -> Icons.Outlined.RemoveCircleOutline to MaterialTheme.colorScheme.onSurfaceVariant
        "cancelled" -> Icons.Outlined.Block to MaterialTheme.colorScheme.onSurfaceVariant
        else -> Icons.Outlined.HourglassEmpty to MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * The status glyph. A running job gets a slow ring that pulses outward and
 * fades.
 */
@Composable
fun StatusIcon(status: String, icon: ImageVector, colour: Color) {
    Box(contentAlignment = Alignment.Center) {
        // The ring exists only for the exact string "running", so its transition is created and
        // dropped as the status enters or leaves that value.
        if (status == "running") {
            val transition = rememberInfiniteTransition(label = "live")
            // pulse climbs from 0 to 1 over 1400 ms and then restarts at 0, because
            // infiniteRepeatable defaults to restart mode, so each ring starts small again rather
            // than shrinking back.
            val pulse by transition.animateFloat(
                initialValue = 0f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1400, easing = LinearOutSlowInEasing),
                ),
                label = "pulse",
            )
            // The ring's radius and alpha both follow the pulse.
            Canvas(Modifier.size(24.dp)) {
                // On the 24dp canvas, half the size is 12dp, so at pulse 0 the ring has a radius
                // of 9.6dp at alpha 0.45, and at pulse 1 it reaches 20.4dp at alpha 0, growing
                // beyond the canvas edge as it fades out.
                drawCircle(
                    color = colour.copy(alpha = (1f - pulse) * 0.45f),
                    radius = size.minDimension / 2 * (0.8f + 0.9f * pulse),
                    style = Stroke(
                        width = 2.dp.toPx(),
                    ),
                )
            }
        }
        // The icon is drawn after the canvas, so it sits on top of the ring; its content
        // description is the raw status string.
        Icon(icon, contentDescription = status, tint = colour)
    }
}

@Composable
fun RunList(vm: RunsViewModel, onOpen: (FlowRun) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so the list holds its last value
    // until the screen is visible again.
    val load by vm.state.collectAsStateWithLifecycle()
    LoadContent(load, onRetry = vm::refresh) { runs ->
        if (runs.isEmpty()) {
            // The empty-state text names the repository from vm.owner and vm.name rather than from
            // any loaded run.
            EmptyState(
                Icons.Outlined.RocketLaunch,
                "No runs yet",
                "A push to ${vm.owner}/${vm.name} with a .flow/pipeline.kdl starts one.",
            )
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Runs are keyed by number, so numbers must be unique within the list: a duplicate
                // key makes the lazy list throw.
                items(runs, key = { it.number }) { run ->
                    RunRow(run, onOpen)
                }
            }
        }
    }
}

/**
 * One run of a repository's list: its status, number and bookmark, how it started and who started
 * it, its jobs by colour, and on the right when it started and how long it took.
 */
@Composable
fun RunRow(run: FlowRun, onOpen: (FlowRun) -> Unit) {
    // The tint is taken once and reused below for the duration text, so the duration shares the
    // status colour.
    val (icon, tint) = statusLook(run.status)
    // One clock reading feeds both relativeTime and took, so both measure from the same instant;
    // it changes only when the row recomposes.
    val now = System.currentTimeMillis()
    // A blank bookmark is filtered out, giving "#12" alone or "#12 · main".
    ListItem(
        modifier = Modifier.clickable { onOpen(run) },
        leadingContent = { StatusIcon(run.status, icon, tint) },
        headlineContent = {
            Text(listOf("#${run.number}", run.bookmark).filter { it.isNotBlank() }.joinToString(" \u00b7 "))
        },
        supportingContent = {
            Column {
                // The trigger is cut at its first colon, so "push:abc" shows as "push" and a
                // trigger with no colon is kept whole; a blank part is dropped before joining.
                Text(
                    listOf(run.trigger.substringBefore(':'), run.actor).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // JobDots is called only when the run has jobs, so a run without jobs shows just
                // the trigger line.
                if (run.jobs.isNotEmpty()) JobDots(run)
            }
        },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                Text(relativeTime(run.createdMs, now), style = MaterialTheme.typography.labelSmall)
                Text(took(run, now), style = MaterialTheme.typography.labelSmall, color = tint)
            }
        },
    )
    // Each row carries its own divider below the list item.
    HorizontalDivider()
}

/**
 * One run: its own error and any action error, then its jobs in a flat list.
 */
@Composable
fun RunScreen(
    vm: RunViewModel,
    canWrite: Boolean,
    onBack: () -> Unit,
    onOpenJob: (FlowJob) -> Unit,
) {
    val load by vm.state.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // run is null until the state is Ready, so the action buttons and the bookmark and status
    // parts of the subtitle appear only after loading.
    val run = (load as? Load.Ready)?.value
    // The dialog flag is saveable, so an open dialog survives a configuration change.
    var expediteOpen by rememberSaveable { mutableStateOf(false) }

    // listOfNotNull drops only nulls, so before loading the subtitle is just "owner/name", and a
    // blank bookmark or status of a loaded run is still joined in.
    AppScreen(
        title = "Run #${vm.number}",
        subtitle = listOfNotNull("${vm.owner}/${vm.name}", run?.bookmark, run?.status)
            .joinToString(" \u00b7 "),
        onBack = onBack,
        actions = {
            if (canWrite && run != null) {
                // A live run offers expedite and cancel, and a finished one offers re-run; none of
                // them shows without canWrite.
                if (run.live) {
                    // Expedite only opens the dialog; the view model is called once a reason is
                    // confirmed.
                    IconButton(onClick = { expediteOpen = true }) {
                        Icon(
                            Icons.Outlined.Bolt,
                            contentDescription = "Expedite: run now, ahead of everyday work",
                        )
                    }
                    IconButton(onClick = vm::cancel) {
                        Icon(Icons.Outlined.Stop, contentDescription = "Cancel run")
                    }
                } else {
                    IconButton(onClick = vm::rerun) {
                        Icon(Icons.Outlined.Replay, contentDescription = "Re-run")
                    }
                }
            }
        },
    ) {
        // The list is built from current, the value LoadContent supplies, while the actions above
        // read run from load.
        LoadContent(load, onRetry = vm::refresh) { current ->
            LazyColumn(Modifier.fillMaxSize()) {
                // The run's own error comes first, then any action error, then the jobs, each as
                // its own list item.
                if (current.error.isNotEmpty()) {
                    item {
                        Text(
                            current.error,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                // vm.error is separate from the load state, so a failed action shows above the
                // jobs without replacing them.
                error?.let { message ->
                    item {
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }
                // Jobs are keyed by name, which must be unique within a run for the lazy list.
                items(current.jobs, key = { it.name }) { job ->
                    JobRow(job, onOpenJob, canWrite, current, vm)
                }
            }
        }
    }
    // The dialog sits outside AppScreen, and onExpedite clears the flag before calling vm.expedite
    // with the reason.
    if (expediteOpen) {
        ExpediteDialog(
            onDismiss = { expediteOpen = false },
            onExpedite = {
                expediteOpen = false
                vm.expedite(it)
            },
        )
    }
}

/**
 * Asks why before expediting; the reason is capped at 200 characters and the
 * confirm button stays off while it is blank.
 */
@Composable
private fun ExpediteDialog(onDismiss: () -> Unit, onExpedite: (String) -> Unit) {
    // Closing the dialog removes it from composition, so the reason starts empty on each new
    // opening.
    var reason by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Expedite this run?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "It goes ahead of everyday work until it ends. Say why: it is shown on the run and audited.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // take(200) also trims pasted text: a 250-character paste keeps its first 200
                // characters.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it.take(200) },
                    label = { Text("Why (audited, shown on the run)") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(enabled = reason.isNotBlank(), onClick = { onExpedite(reason) }) {
                // The button enables only for a non-blank reason, and the reason is passed as
                // typed, with its surrounding spaces kept.
                Text("Expedite")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * One job's output. Long lines are kept whole and scrolled sideways.
 */
@Composable
fun JobLogScreen(vm: JobLogViewModel, onBack: () -> Unit) {
    val load by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val c = LocalStatusColors.current
    // log is null unless the state is Ready, so the effect and subtitle below see no lines while
    // loading or failed.
    val log = (load as? Load.Ready)?.value

    // Follow the tail while a job is live; a finished log is left alone.
    LaunchedEffect(log?.lines?.size) {
        if (log != null && log.live && log.lines.isNotEmpty()) {
            // It scrolls to the last log line, not to the live marker after it: 50 lines scroll to
            // index 49.
            listState.scrollToItem(log.lines.size - 1)
        }
    }

    AppScreen(
        title = vm.job,
        subtitle = listOfNotNull("${vm.owner}/${vm.name} #${vm.number}", log?.status)
            .joinToString(" \u00b7 "),
        onBack = onBack,
    ) {
        when (val state = load) {
            Load.Loading -> LoadingState()
            is Load.Failed -> ErrorState(state.message, onRetry = vm::retry)
            is Load.Ready -> SelectionContainer {
                // horizontalScroll wraps the whole lazy column, so every line moves sideways
                // together, and unwrapped lines overflow visibly instead of being cut off.
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .horizontalScroll(rememberScrollState()),
                    state = listState,
                ) {
                    // Lines are keyed by seq, which must be unique within the log.
                    items(state.value.lines, key = { it.seq }) { line ->
                        Text(
                            line.text,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Visible,
                            modifier = Modifier
                                .padding(horizontal = 12.dp, vertical = 1.dp),
                            color = when (line.kind) {
                                // kind 1 takes the bad colour, 2 the warn colour, 3 the
                                // surface-variant colour, and any other value the plain onSurface
                                // colour.
                                1 -> c.bad
                                2 -> c.warn
                                3 -> MaterialTheme.colorScheme.onSurfaceVariant
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                        )
                    }
                    // The live marker is the final item, after all the lines, and shows only while
                    // the log reports live.
                    if (state.value.live) {
                        item {
                            Text(
                                "live",
                                color = LocalStatusColors.current.warn,
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = FontFamily.Monospace,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
