package io.cyvavio.android.ui.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMerge
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.cyvavio.android.api.Notification
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.Tones

// Inbox: notifications with an unread count and a mark-all-read action.
// Unread rows carry a surfaceContainerHigh tint and a small primary dot.
@Composable
fun InboxScreen(vm: InboxViewModel, onOpen: (String) -> Unit) {
    val page by vm.state.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(message) {
        message?.let { snackbar.showSnackbar(it); vm.messageShown() }
    }

    val unread = page.valueOrNull?.unread ?: 0L

    AppScreen(
        title = "Inbox",
        subtitle = if (unread > 0) "$unread unread" else null,
        snackbar = snackbar,
        actions = {
            if (unread > 0) IconButton(onClick = vm::markAllRead) { Icon(Icons.Outlined.DoneAll, contentDescription = "Mark all read") }
        },
    ) {
        LoadContent(state = page, onRetry = vm::refresh) { p ->
            if (p.items.isEmpty()) {
                EmptyState(icon = Icons.Outlined.Inbox,
                    title = "Your inbox is empty",
                    description = "Mentions, reviews and activity on what you watch arrive here.")
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(p.items, key = { it.id }) { n -> NotificationRow(n, remember(vm, n, onOpen) { MarkReadAndOpen(vm, n, onOpen) }) }
                }
            }
        }
    }
}

@Composable
fun NotificationRow(n: Notification, onClick: () -> Unit) {
    ListItem(
        modifier = Modifier
            .clickable(onClick = onClick),
        colors = if (n.read) ListItemDefaults.colors()
        else ListItemDefaults.colors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        leadingContent = {
            // Unread dot overlays the top-right of the toned glyph.
            Box(contentAlignment = Alignment.TopEnd) {
                Icon(iconFor(n.kind), contentDescription = null,
                    tint = Tones.of(n.kind))
                if (!n.read) {
                    Surface(
                        Modifier.size(8.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary,
                    ) {}
                }
            }
        },
        headlineContent = {
            Text(n.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                fontWeight = if (n.read) FontWeight.Normal else FontWeight.SemiBold)
        },
        supportingContent = {
            // Actor, then event · age — all on one line.
            val who = if (n.actor.isNotBlank()) "${n.actor} · " else ""
            Text("$who${describe(n.kind)} · ${relativeTime(n.atMs)}",
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
    )
}

// Glyph per kind family.
private fun iconFor(kind: String): ImageVector = when {
    kind == "mention" -> Icons.Outlined.AlternateEmail
    kind.startsWith("proposal.review") -> Icons.Outlined.RateReview
    kind.endsWith(".comment") -> Icons.Outlined.ChatBubbleOutline
    kind.startsWith("proposal") -> Icons.AutoMirrored.Outlined.CallMerge
    kind.startsWith("issue") -> Icons.Outlined.BugReport
    kind.startsWith("flow") -> Icons.Outlined.PlayCircle
    kind.startsWith("backup") -> Icons.Outlined.Backup
    else -> Icons.Outlined.Notifications
}

// Human label per notification kind; unknown kinds fall back to a capitalised form.
fun describe(kind: String): String = when (kind) {
    "mention" -> "Mentioned you"
    "proposal.review_requested" -> "Review requested"
    "proposal.review" -> "New review"
    "proposal.comment" -> "New comment"
    "proposal.landed" -> "Proposal landed"
    "proposal.opened" -> "New proposal"
    "issue.assigned" -> "Issue assigned"
    "issue.closed" -> "Issue closed"
    "issue.opened" -> "New issue"
    "issue.comment" -> "New comment"
    "drop.comment" -> "New comment"
    "flow.failed" -> "Build broken"
    "flow.fixed" -> "Build fixed"
    "flow.runner_drained" -> "Runner drained"
    "backup.summary" -> "Daily backup summary"
    "backup.recovered" -> "Backup recovered"
    "backup" -> "Backup failed"
    "account.registered" -> "New sign-up"
    else -> kind.replace('.', ' ').replace('_', ' ')
        .replaceFirstChar { it.uppercase() }
}
