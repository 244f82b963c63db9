/*
 * A Compose screen shows a view model's runs across repositories as a sky backdrop with a live,
 * passed and failed tally, then filter chips, then one clickable card per run. State is collected
 * from vm.state, and a LaunchedEffect loop calls vm.refresh every 5 or 30 seconds depending on
 * vm.live. Composing the list's end item calls vm.more. The plain helpers filtered, runSky and
 * took produce the shown subset, the sky's points and the duration label, which RunCard and
 * JobDots then draw.
 */
package io.cyvavio.android.ui.flow

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.api.UserFlowRun
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.ui.backdrop.Backdrop
import io.cyvavio.android.ui.backdrop.skyScene
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.common.panelColors
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.LocalStatusColors
import kotlinx.coroutines.delay

/** The runs shown under the given filter. */
fun filtered(runs: List<UserFlowRun>, f: RunFilter): List<UserFlowRun> = when (f) {
    // All hands back the same list, unfiltered.
    RunFilter.All -> runs
    RunFilter.Live -> runs.filter { it.run.live }
    // Both "failed" and "error" count as failed here, the same test Tally uses, so the Failed chip
    // lists exactly what the failed tally counts.
    RunFilter.Failed -> runs.filter { it.run.status == "failed" || it.run.status == "error" }
}

/** The sky over all runs: one row per repository, one point per run on its repository's row. */
fun runSky(runs: List<UserFlowRun>, now: Long): UserSky {
    // distinct keeps first-seen order, so a repository's row is the position where it first
    // appears in runs.
    val repos = runs.map { it.repository }.distinct()
    // Each point is four longs: the row index, 4, the creation time and 1. For runs from
    // repositories a, b, a the rows are 0, 1, 0. indexOf scans repos once per run.
    val points = runs.map { listOf(repos.indexOf(it.repository).toLong(), 4L, it.run.createdMs, 1L) }
    return UserSky(now, repos, points)
}

/** The runs across all your repositories. Read-only: a card opens a run.
 *  The sky keeps score; the list opens a run. */
@Composable
fun FlowMonitorScreen(vm: FlowMonitorViewModel, onOpenRun: (owner: String, name: String, number: Long) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen filter across recreation, while the runs themselves come
    // back from the view model.
    val filter = rememberSaveable { mutableStateOf(RunFilter.All) }

    // Live while something runs, polite when nothing does.
    LaunchedEffect(vm) {
        // The loop lives as long as this effect, keyed on vm. vm.live is read before each wait, so
        // the interval follows the latest refresh. The first refresh comes only after the first
        // wait.
        while (true) {
            delay(if (vm.live) 5_000 else 30_000)
            vm.refresh()
        }
    }

    AppScreen("Flow", subtitle = "your repositories' runs") {
        LoadContent(state, onRetry = vm::refresh) { runs ->
            if (runs.isEmpty()) {
                EmptyState(
                    Icons.Outlined.RocketLaunch,
                    "No runs yet",
                    "A push to one of your repositories with a .flow/pipeline.kdl starts one.",
                )
                // When there are no runs at all, nothing else is drawn, neither sky nor chips. An
                // empty filter result is handled further down instead.
                return@LoadContent
            }
            // Taken once per composition so the sky, relative times and durations share one
            // instant. These labels only move when something triggers recomposition, such as a
            // refresh changing state.
            val now = System.currentTimeMillis()
            val shown = filtered(runs, filter.value)
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item(key = "sky") {
                    Backdrop(
                        key = runs.map { it.repository to it.run.number },
                        make = { still -> skyScene(runSky(runs, now), still) },
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                    ) {
                        // The sky keeps a tally in its own corner.
                        Tally(runs, Modifier.align(Alignment.BottomStart).padding(16.dp))
                    }
                }
                item(key = "filters") {
                    Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        RunFilter.entries.forEach { f ->
                            FilterChip(
                                selected = filter.value == f,
                                onClick = { filter.value = f },
                                label = { Text(f.label) },
                            )
                        }
                    }
                }
                // Only the filter can empty shown here, since runs is non-empty at this point. The
                // chips stay visible so the user can switch back.
                if (shown.isEmpty()) {
                    item(key = "none") {
                        Text(
                            "None ${filter.value.label.lowercase()} now.",
                            Modifier.padding(16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Keys must be unique, so each repository and run number pair may appear only once
                // in the list.
                items(shown, key = { "${it.repository}#${it.run.number}" }) { r ->
                    RunCard(r, now, Modifier.padding(horizontal = 12.dp)) { onOpenRun(r.owner, r.name, r.run.number) }
                }
                item(key = "end") {
                    // Reaching the end asks for the runs before the last one shown.
                    LaunchedEffect(runs.size) { vm.more() }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

/** Live · passed · failed, over everything in the sky. */
@Composable
private fun Tally(runs: List<UserFlowRun>, modifier: Modifier = Modifier) {
    val c = LocalStatusColors.current
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // Counts cover every loaded run, not just the filtered ones.
        Count(runs.count { it.run.live }, "live", c.warn)
        Count(runs.count { it.run.status == "passed" }, "passed", c.ok)
        Count(runs.count { it.run.status == "failed" || it.run.status == "error" }, "failed", c.bad)
    }
}

@Composable
private fun Count(n: Int, what: String, colour: Color) {
    Column {
        Text(
            n.toString(),
            color = colour,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            what,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
internal fun RunCard(r: UserFlowRun, now: Long, modifier: Modifier, onClick: () -> Unit) {
    // The tint is reused below for the duration text, so the time matches the status colour.
    val (icon, tint) = statusLook(r.run.status)
    Panel(modifier = modifier.fillMaxWidth().clickable(onClick = onClick), colors = panelColors()) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusIcon(r.run.status, icon, tint)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The repository is the row's subject.
                Text(
                    "${r.repository} #${r.run.number}",
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The trigger is cut at its first colon, so "push:main" shows as "push"; without a
                // colon it is kept whole. Blank parts are dropped so no stray separators appear.
                Text(
                    listOf(r.run.bookmark, r.run.trigger.substringBefore(':'), r.run.actor)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The shape of the run, by colour.
                if (r.run.jobs.isNotEmpty()) JobDots(r.run)
            }
            // One column on the right: when, then how long.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    relativeTime(r.run.createdMs, now),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(took(r.run, now), style = MaterialTheme.typography.labelSmall, color = tint)
            }
        }
    }
}

/** One dot per job, in the order of the run's jobs, coloured by each job's status. */
@Composable
internal fun JobDots(run: FlowRun) {
    // Colours are worked out once per composition, outside the draw block.
    val colours = run.jobs.map { statusLook(it.status).second }
    Canvas(Modifier.padding(top = 4.dp).height(8.dp).fillMaxWidth()) {
        val h = size.height
        // Radius is half the height and centres are 1.6 heights apart, leaving a gap of 0.6
        // heights. At h = 8 px the centres fall at x = 4, 16.8 and 29.6.
        val r = h / 2f
        colours.forEachIndexed { i, c ->
            drawCircle(c, radius = r, center = Offset(x = i * h * 1.6f + r, y = r))
        }
    }
}

/** How long the run took, or has taken so far: seconds at first. */
fun took(r: FlowRun, now: Long): String {
    // A creation time of zero or less gives an empty label rather than a duration.
    if (r.createdMs <= 0) return ""
    // An unfinished run is measured up to now, so its label grows on each recomposition.
    val end = r.finishedMs ?: now
    // Integer division truncates to whole seconds. Clamping at zero keeps an end before the start
    // from showing a negative time.
    val secs = ((end - r.createdMs) / 1000).coerceAtLeast(0)
    return when {
        secs < 60 -> "$secs s"
        // For example, 125 s gives "2 min 5 s", and 3725 s falls through to the hour case as "1 h
        // 2 min", dropping the seconds.
        secs < 3_600 -> "${secs / 60} min ${secs % 60} s"
        else -> "${secs / 3_600} h ${(secs % 3_600) / 60} min"
    }
}
