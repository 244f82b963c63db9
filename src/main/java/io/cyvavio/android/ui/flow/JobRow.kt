/*
 * Draws one job of a flow run as a list item with a divider below it. The status maps through
 * statusLook to an icon and colour. The supporting text joins the facts the job has, then adds
 * what it waits for, Start and Skip buttons, and the error. Every action goes to the RunViewModel:
 * startJob and skipJob take the job, and rerunJob takes its name. Opening the job goes through the
 * caller's callback.
 */
package io.cyvavio.android.ui.flow

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.cyvavio.android.R
import io.cyvavio.android.api.FlowJob
import io.cyvavio.android.api.FlowRun

/**
 * One job of a run: its status, how long and where it ran, what it waits for, Start and Skip for a job
 * that waits for a person, its error, and a re-run once the run is over.
 */
@Composable
fun JobRow(job: FlowJob, onOpenJob: (FlowJob) -> Unit, canWrite: Boolean, run: FlowRun, vm: RunViewModel) {
    // statusLook returns an icon and a colour as a pair, destructured here so the leading icon
    // uses both.
    val (jobIcon, jobColor) = statusLook(job.status)
    // The trailing re-run button appears only when the person can write and neither the job nor
    // the whole run is live; in every other case trailingContent is null and the slot stays empty.
    ListItem(
        modifier = Modifier.clickable(
            onClick = remember(onOpenJob, job) { { onOpenJob(job) } },
        ),
        leadingContent = {
            StatusIcon(job.status, jobIcon, jobColor)
        },
        headlineContent = {
            JobHeadline(job)
        },
        supportingContent = {
            Column {
                // The null parts drop out before joining. For example, status "success", 42
                // seconds, runner "r1" and no exit code give "success · 42 s · on r1"; an empty
                // runner is turned into null by takeIf and is left out.
                Text(
                    listOfNotNull(
                        job.status,
                        job.seconds()?.let { "$it s" },
                        job.runner.takeIf { it.isNotEmpty() }?.let { "on $it" },
                        job.exitCode?.let { "exit $it" },
                    ).joinToString(" · "),
                )
                // An empty waiting string hides the line instead of leaving a blank gap.
                if (job.waiting.isNotEmpty()) {
                    Text(job.waiting, style = MaterialTheme.typography.bodySmall)
                }

                // A job waiting on a person can be started or skipped from here.
                if (canWrite && job.waitsForPerson) {
                    // Start and Skip show only when canWrite is true and the job waits for a
                    // person; both conditions are checked on the line above.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // remember keyed on vm and job keeps the same click lambda across
                        // recompositions until either one changes.
                        Button(remember(vm, job) { { vm.startJob(job) } }) {
                            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.step_start))
                        }
                        // Skip is outlined and Start is filled, so the two actions look different
                        // side by side.
                        OutlinedButton(remember(vm, job) { { vm.skipJob(job) } }) {
                            Icon(Icons.Outlined.SkipNext, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.step_skip))
                        }
                    }
                }
                // An empty error string hides the line; otherwise it shows in the error colour
                // under the other details.
                if (job.error.isNotEmpty()) {
                    Text(
                        job.error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        trailingContent = if (!canWrite || job.live || run.live) null else {
            { JobTrailing(vm, job) }
        },
    )
    // The divider is part of each row, so a list of rows comes out separated with no extra code in
    // the caller.
    HorizontalDivider()
}

/** The job's name. */
@Composable
fun JobHeadline(job: FlowJob) {
    // One line with an ellipsis keeps long job names from pushing the row taller.
    Text(job.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Runs one finished job again, and what depends on it. */
@Composable
fun JobTrailing(vm: RunViewModel, job: FlowJob) {
    // The job is named by its name alone, so the call relies on names being distinct within the
    // run.
    IconButton(onClick = { vm.rerunJob(job.name) }) {
        Icon(Icons.Outlined.Replay, contentDescription = "Run it again")
    }
}
