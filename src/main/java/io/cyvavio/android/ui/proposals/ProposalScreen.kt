/*
 * Shows one proposal from a ProposalViewModel as a centred, scrolling column: header, landing
 * panel, checks, reviews, changes and description. Two flows from the view model drive it. The
 * loaded page fills the sections, and the current LandAction disables controls, shows progress and
 * errors, and raises a one-time snackbar. User actions go back to the view model through its
 * refresh, land, setAutoLand, review and dismiss methods. Landing takes two steps: the button
 * opens a confirmation dialog, and only its confirm button calls land.
 */
package io.cyvavio.android.ui.proposals

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mikepenz.markdown.m3.Markdown
import io.cyvavio.android.api.Check
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.NoImages
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.issues.LabelChip
import io.cyvavio.android.ui.theme.LocalStatusColors

/**
 * A proposal: its header, whether and how it can land, its checks, its
 * reviews, its changes and last the description.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ProposalScreen(
  vm: ProposalViewModel,
  /**
   * Signed in with write access. A read-only sign-in is shown the verdict but
   * cannot land or review.
   */
  canWrite: Boolean,
  onBack: () -> Unit,
  onSignInAgain: () -> Unit,
  onOpenFiles: () -> Unit = {},
) {
  // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
  // below the started state.
  val state by vm.state.collectAsStateWithLifecycle()
  // One action value is shared by the landing panel and the review box, so a landing in progress
  // also disables reviewing.
  val action by vm.action.collectAsStateWithLifecycle()
  val snackbar = remember { SnackbarHostState() }
  val uriHandler = LocalUriHandler.current

  // A finished landing is announced once, then dismissed.
  val done = action as? LandAction.Done
  // Keyed on the Done value, the effect restarts only when a different Done arrives. showSnackbar
  // suspends until the message leaves the screen, and only then is vm.dismiss called. If done
  // changes before that, the running effect is cancelled and the restarted one does nothing for
  // null.
  LaunchedEffect(done) {
    if (done != null) {
      snackbar.showSnackbar(done.message)
      vm.dismiss()
    }
  }

  AppScreen(
    title = "#${vm.number}",
    subtitle = "${vm.owner}/${vm.name}",
    onBack = onBack,
    snackbar = snackbar,
    actions = {
      val url = state.valueOrNull?.proposal?.url.orEmpty()
      if (url.isNotBlank()) {
        // The icon appears only after a page has loaded with a non-blank url. valueOrNull gives
        // null while loading or failed, and orEmpty turns that into an empty string, which hides
        // the button.
        IconButton(onClick = { uriHandler.openUri(url) }) {
          Icon(Icons.Outlined.OpenInNew, contentDescription = "Open in a browser")
        }
      }
    },
  ) {
    // LoadContent receives the raw state and uses vm::refresh as its retry. The lambda runs only
    // with a loaded page.
    LoadContent(state, onRetry = vm::refresh) { page ->
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The Box centres the column and widthIn caps it at 720dp on wide screens. Padding comes
        // after verticalScroll, so the padding scrolls with the content instead of framing the
        // viewport.
        Column(
          modifier = Modifier
            .widthIn(max = 720.dp)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
          Header(page.proposal)

          Landing(
            proposal = page.proposal,
            action = action,
            canWrite = canWrite,
            onLand = vm::land,
            onAutoLand = vm::setAutoLand,
            onSignInAgain = onSignInAgain,
            onDismiss = vm::dismiss,
          )

          // Checks with a blank url are still clickable, but tapping them does nothing.
          Checks(
            checks = page.checks,
            onOpen = { check -> if (check.url.isNotBlank()) uriHandler.openUri(check.url) },
          )

          // Reviewing needs write access and a state string exactly equal to "open". busy is true
          // for any Working action, so the review box is locked while a landing runs.
          Reviews(
            page.proposal,
            canReview = canWrite && page.proposal.state == "open",
            busy = action is LandAction.Working,
            onReview = { verdict, body -> vm.review(verdict, body) },
          )

          Changes(page.proposal, onOpenFiles = onOpenFiles)

          // An empty or whitespace-only body leaves out the whole Description section. NoImages is
          // passed as the image transformer for the rendered markdown.
          if (page.proposal.body.isNotBlank()) {
            Section("Description") {
              Markdown(
                content = page.proposal.body,
                modifier = Modifier.padding(16.dp),
                imageTransformer = NoImages,
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Header: state badge, title, a one-line summary of author, change count, target and last update,
 * and the labels.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Header(proposal: Proposal) {
  Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
    // stateLook picks the icon and tint together, and both are applied to the badge icon and its
    // text.
    val (icon, tint) = stateLook(proposal)
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = tint)
      Spacer(Modifier.width(6.dp))
      // Only the first character is upper-cased, so "open" reads "Open" and the rest of the string
      // stays as the server sent it.
      Text(
        proposal.state.replaceFirstChar { it.uppercase() },
        color = tint,
        style = MaterialTheme.typography.labelLarge,
      )
    }
    Text(proposal.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    // The plural follows the count: 1 gives "1 change", while 0 or 3 give "0 changes" and "3
    // changes".
    Text(
      "${proposal.author} wants to land ${proposal.changes.size} " +
        "change${if (proposal.changes.size == 1) "" else "s"} into ${proposal.target} · " +
        "updated ${relativeTime(proposal.updatedMs)}",
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (proposal.labels.isNotEmpty()) {
      // Wrapping rather than a row that runs off the screen.
      FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        for (label in proposal.labels) LabelChip(label)
      }
    }
  }
}

/**
 * The landing verdict with its reasons, and the controls to land, which ask
 * for confirmation first.
 */
@Composable
private fun Landing(
  proposal: Proposal,
  action: LandAction,
  canWrite: Boolean,
  onLand: () -> Unit,
  onAutoLand: (Boolean) -> Unit,
  onSignInAgain: () -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = LocalStatusColors.current
  // rememberSaveable keeps the confirmation dialog open across configuration changes such as
  // rotation.
  var ask by rememberSaveable { mutableStateOf(false) }
  val working = action is LandAction.Working

  Panel(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Branch order matters: a landed record wins even if isOpen is still true, and the controls
      // appear only for an open proposal with no landed record.
      when {
        proposal.landed != null -> {
          // via is added in parentheses only when non-blank. For example, by "ana" with via
          // "queue" ends "by ana (queue)."; with a blank via it ends "by ana.".
          Text(
            "Landed ${relativeTime(proposal.landed.whenMs)} by ${proposal.landed.by}" +
              (if (proposal.landed.via.isNotBlank()) " (${proposal.landed.via})" else "") + ".",
            style = MaterialTheme.typography.titleMedium,
          )
        }
        !proposal.isOpen -> {
          Text("Closed without landing.", style = MaterialTheme.typography.titleMedium)
        }
        else -> {
          // Blockers are listed only when the proposal is not landable. A landable proposal shows
          // just the green verdict, even if its blockers list has entries.
          if (proposal.landable) {
            Text(
              "Ready to land",
              color = colors.ok,
              style = MaterialTheme.typography.titleMedium,
            )
          } else {
            Text("Not ready to land", style = MaterialTheme.typography.titleMedium)
            for (blocker in proposal.blockers) {
              Row(verticalAlignment = Alignment.Top) {
                Icon(
                  Icons.Outlined.WarningAmber,
                  contentDescription = null,
                  modifier = Modifier.size(18.dp).padding(top = 2.dp),
                  tint = colors.bad,
                )
                Spacer(Modifier.width(8.dp))
                Text(blocker, style = MaterialTheme.typography.bodyMedium)
              }
            }
          }

          if (canWrite) {
            // This button only raises the dialog. It is disabled unless the proposal is landable
            // and no action is Working.
            Button(
              onClick = { ask = true },
              modifier = Modifier.fillMaxWidth(),
              enabled = proposal.landable && !working,
            ) { Text("Land into ${proposal.target}") }

            Row(verticalAlignment = Alignment.CenterVertically) {
              Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                  "Land when its checks pass",
                  style = MaterialTheme.typography.bodyLarge,
                )
                // A non-null autoLand holds who set it and means auto-landing is on; null means
                // off and shows the explanation instead.
                Text(
                  proposal.autoLand?.let { "Set by $it" } ?: "Lands by itself once nothing stands in the way.",
                  style = MaterialTheme.typography.bodySmall,
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
              }
              // The switch's checked state comes from the proposal, not local state. A toggle
              // calls onAutoLand with the new value, but the switch moves only once the proposal
              // reflects it. Drafts and a running action disable it.
              Switch(
                checked = proposal.autoLand != null,
                onCheckedChange = onAutoLand,
                enabled = !working && !proposal.isDraft,
              )
            }
          } else {
            // Without write access, the verdict is still shown but land and auto-land are replaced
            // by a prompt to sign in again.
            Text(
              "This phone was signed in to read only. Sign in again to allow landing.",
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(onClick = onSignInAgain) { Text("Sign in again") }
          }
        }
      }

      // The bar sits below whichever verdict branch was drawn, including landed and closed ones.
      if (working) LinearProgressIndicator(Modifier.fillMaxWidth())

      // Only Failed renders here. Working is shown by the bar above, and Done by the snackbar in
      // ProposalScreen.
      when (action) {
        is LandAction.Failed -> {
          Text(action.message, color = colors.bad, style = MaterialTheme.typography.bodyMedium)
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // A second sign-in button appears only when the failure says write access is needed.
            // Dismiss always appears.
            if (action.needsWrite) {
              OutlinedButton(onClick = onSignInAgain) { Text("Sign in again") }
            }
            TextButton(onClick = onDismiss) { Text("Dismiss") }
          }
        }
        else -> {}
      }
    }
  }

  // The dialog sits outside the panel. Confirm closes it before calling onLand; dismissing or
  // cancelling just closes it.
  if (ask) {
    AlertDialog(
      onDismissRequest = { ask = false },
      confirmButton = {
        TextButton(
          onClick = {
            ask = false
            onLand()
          },
        ) { Text("Land") }
      },
      dismissButton = { TextButton(onClick = { ask = false }) { Text("Cancel") } },
      title = { Text("Land #${proposal.number}?") },
      text = {
        Text(
          "“${proposal.title}” lands into ${proposal.target} on the hub, as LAND " +
            "on its page does.",
        )
      },
    )
  }
}

@Composable
private fun Checks(checks: List<Check>?, onOpen: (Check) -> Unit) {
  val colors = LocalStatusColors.current
  // The heading counts statuses equal to "passed". For example, 5 checks with 3 passed give
  // "Checks · 3 of 5 passed". A null or empty list gives plain "Checks".
  val heading = checks?.takeIf { it.isNotEmpty() }?.let {
    "Checks · ${it.count { check -> check.status == "passed" }} of ${it.size} passed"
  } ?: "Checks"
  Section(heading) {
    when {
      // Null and empty are kept apart: null means the checks could not be read, empty means none
      // ran.
      checks == null -> Text(
        "The checks could not be read.",
        modifier = Modifier.padding(16.dp),
      )
      checks.isEmpty() -> Text(
        "No checks have run on what it would land.",
        modifier = Modifier.padding(16.dp),
      )
      else -> checks.sortedBy { it.status.order() }.forEachIndexed { i, check ->
        if (i > 0) HorizontalDivider()
        // sortedBy is stable, so checks with the same rank keep their incoming order. Dividers go
        // between rows only, never above the first. Unknown statuses get a neutral icon whose
        // content description is the raw status string.
        ListItem(
          modifier = Modifier.clickable { onOpen(check) },
          leadingContent = {
            when (check.status) {
              "passed" -> Icon(Icons.Outlined.CheckCircle, "Passed", tint = colors.ok)
              "failed" -> Icon(Icons.Outlined.Cancel, "Failed", tint = colors.bad)
              "running" -> CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
              "queued" -> Icon(
                Icons.Outlined.Schedule,
                "Queued",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
              )
              else -> Icon(
                Icons.Outlined.RemoveCircleOutline,
                check.status,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
              )
            }
          },
          headlineContent = { Text(check.name) },
          supportingContent = if (check.summary.isNotBlank()) {
            { Text(check.summary) }
          } else {
            // A null supporting slot drops the second line entirely instead of leaving an empty
            // one.
            null
          },
        )
      }
    }
  }
}

/** Failed checks first, then running, then queued, then the rest. */
private fun String.order(): Int = when (this) {
  "failed" -> 0
  "running" -> 1
  "queued" -> 2
  else -> 3
}

/**
 * Approvals and requested reviewers, and a box to review when the reader may.
 */
@Composable
private fun Reviews(
  proposal: Proposal,
  canReview: Boolean,
  busy: Boolean,
  onReview: (verdict: String, body: String) -> Unit,
) {
  // The whole section is skipped only when there are no approvals, no requested reviewers and no
  // right to review.
  if (proposal.approvals.isEmpty() && proposal.requestedReviewers.isEmpty() && !canReview) return
  Section("Reviews") {
    Column(Modifier.padding(vertical = 4.dp)) {
      // The review box comes first, above the list of existing approvals and requests.
      if (canReview) ReviewBox(busy, onReview)
      for (approval in proposal.approvals) {
        // A sealed approval states its status in both the supporting and trailing text. An
        // unsealed one gets only the supporting line, which says it does not count yet.
        ListItem(
          headlineContent = { Text(approval.account) },
          supportingContent = {
            Text(
              if (approval.sealed) "approved, sealed"
              else "approved, not sealed: it does not count yet",
            )
          },
          leadingContent = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
          trailingContent = if (approval.sealed) {
            { Text("approved, sealed") }
          } else {
            null
          },
        )
      }
      for (name in proposal.requestedReviewers) {
        ListItem(
          headlineContent = { Text(name) },
          supportingContent = { Text("review requested") },
          leadingContent = { Icon(Icons.Outlined.Schedule, contentDescription = null) },
        )
      }
    }
  }
}

@Composable
private fun ReviewBox(busy: Boolean, onReview: (verdict: String, body: String) -> Unit) {
  // The draft survives configuration changes and is cleared after each submission.
  var body by rememberSaveable { mutableStateOf("") }
  Column(
    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    OutlinedTextField(
      value = body,
      onValueChange = { body = it },
      label = { Text("Comment") },
      placeholder = { Text("Leave a review") },
      modifier = Modifier.fillMaxWidth(),
      enabled = !busy,
      minLines = 2,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // Each button passes the current text to onReview first and then clears the field. Approve
      // may be sent with an empty comment; the other two need non-blank text.
      Button(
        onClick = {
          onReview("approve", body)
          body = ""
        },
        enabled = !busy,
      ) { Text("Approve") }
      OutlinedButton(
        onClick = {
          onReview("request_changes", body)
          body = ""
        },
        enabled = !busy && body.isNotBlank(),
      ) { Text("Request changes") }
      TextButton(
        onClick = {
          onReview("comment", body)
          body = ""
        },
        enabled = !busy && body.isNotBlank(),
      ) { Text("Comment") }
    }
  }
}

/**
 * The proposal's changes, listed in reverse order under a row that opens the
 * files.
 */
@Composable
private fun Changes(proposal: Proposal, onOpenFiles: () -> Unit) {
  // With no changes, neither the section nor its Files row is shown, so onOpenFiles cannot be
  // reached.
  if (proposal.changes.isEmpty()) return
  Section("Changes · ${proposal.changes.size}") {
    Column {
      ListItem(
        modifier = Modifier.clickable { onOpenFiles() },
        headlineContent = { Text("Files") },
        supportingContent = { Text("Browse the files") },
        trailingContent = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
      )
      HorizontalDivider()
      // asReversed shows the last change first. Each hash is cut to its first 12 characters, and a
      // blank subject reads "(no message)".
      proposal.changes.asReversed().forEachIndexed { i, change ->
        if (i > 0) HorizontalDivider()
        ListItem(
          headlineContent = {
            Text(change.subject.ifBlank { "(no message)" })
          },
          supportingContent = {
            Text(
              change.hash.take(12),
              fontFamily = FontFamily.Monospace,
            )
          },
        )
      }
    }
  }
}

/**
 * Section puts a semi-bold title above a full-width Panel that wraps the content. It frames the
 * Checks, Reviews, Changes and Description blocks.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(
      title,
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.SemiBold,
    )
    Panel(Modifier.fillMaxWidth()) {
      content()
    }
  }
}
