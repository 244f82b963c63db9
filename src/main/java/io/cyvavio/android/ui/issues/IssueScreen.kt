package io.cyvavio.android.ui.issues

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mikepenz.markdown.m3.Markdown
import io.cyvavio.android.api.Comment
import io.cyvavio.android.api.Issue
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.NoImages
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.LocalStatusColors

/**
 * Each slot below is handed one of these top-level lambdas, so every call site receives the same
 * instance rather than a lambda built anew on each recomposition.
 */
internal val labelsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.Label,
        contentDescription = "Labels",
    )
}

internal val assigneesIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.PersonAdd,
        contentDescription = "Assignees",
    )
}

internal val commentMarkdownLabel: @Composable () -> Unit = { Text("Comment (Markdown)") }

/**
 * Button and TextButton content slots take a RowScope receiver, while text-field labels and plain
 * icons take none, which is why the values here come in two shapes.
 */
internal val commentButtonLabel: @Composable RowScope.() -> Unit = { Text("Comment") }

internal val closeIssueButtonLabel: @Composable RowScope.() -> Unit = { Text("Close issue") }

internal val reopenButtonLabel: @Composable RowScope.() -> Unit = { Text("Reopen") }

internal val labelsLabel: @Composable () -> Unit = { Text("Labels") }

internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val assigneesLabel: @Composable () -> Unit = { Text("Assignees") }

internal val assignMeButtonLabel: @Composable RowScope.() -> Unit = { Text("Assign me") }

internal val usernameLabel: @Composable () -> Unit = { Text("Username") }

internal val addIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Add,
        contentDescription = "Add",
    )
}

internal val saveAssigneesButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelAssigneesButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val titleLabel: @Composable () -> Unit = { Text("Title") }

internal val descriptionMarkdownLabel: @Composable () -> Unit = { Text("Description (Markdown)") }

internal val openIssueButtonLabel: @Composable RowScope.() -> Unit = { Text("Open issue") }

/**
 * An issue thread: the issue with its labels and assignees, its comments, and
 * (for a sign-in that may write) a comment box, close/reopen, and dialogs to
 * set the labels and the assignees. [me] is who "Assign me" adds.
 */
@Composable
fun IssueScreen(vm: IssueViewModel, me: String, canWrite: Boolean = true, onBack: () -> Unit) {
    // The screen reads three streams from the view model: the thread load state, a busy flag, and
    // a one-shot error message.
    val state by vm.state.collectAsStateWithLifecycle()
    val working by vm.working.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Holds which dialog is open: "labels", "assignees" or null for none; plain remember means it
    // is not restored after the activity is recreated.
    var editing by remember { mutableStateOf<String?>(null) }
    // Stays null until the thread has loaded, which hides the top-bar actions and keeps both
    // dialogs from showing.
    val issue = state.valueOrNull?.issue

    // Keyed on the message, so each new error shows one snackbar; showSnackbar suspends until it
    // is dismissed or times out, and only then is the error cleared in the view model. If the
    // error changes meanwhile, this effect is cancelled and restarted with the new message.
    LaunchedEffect(error) {
        error?.let {
            snackbar.showSnackbar(it)
            vm.dismissError()
        }
    }

    AppScreen(
        title = "#${vm.number}",
        subtitle = "${vm.owner}/${vm.name}",
        onBack = onBack,
        snackbar = snackbar,
        actions = {
            if (canWrite && issue != null) {
                // Starts the label fetch before the dialog opens; the dialog's retry calls the
                // same loadLabels.
                IconButton(onClick = {
                    vm.loadLabels()
                    editing = "labels"
                }, content = labelsIcon)
                // The assignees dialog needs no fetch because it edits the assignee list already
                // on the loaded issue.
                IconButton(onClick = { editing = "assignees" }, content = assigneesIcon)
            }
        },
    ) {
        // LoadContent draws the loading and error states, with refresh as its retry, and passes
        // the loaded thread to the lambda. The draft comment is rememberSaveable, so it survives
        // configuration changes.
        LoadContent(state, onRetry = vm::refresh) { thread ->
            var text by rememberSaveable { mutableStateOf("") }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { IssueHeader(thread.issue) }
                if (thread.issue.body.isNotBlank()) {
                    // A non-blank issue body is shown as the first card by wrapping it in a
                    // Comment with id 0; that id is only used for display, never as a list key.
                    item { CommentCard(Comment(0, thread.issue.author, thread.issue.body, thread.issue.createdMs)) }
                }
                // Comments are keyed by id so each item's state follows its comment when the list
                // changes; Compose's LazyColumn requires these keys to be unique.
                items(thread.comments.size, key = { thread.comments[it].id }) { i -> CommentItemContent(thread.comments)(this, i) }
                // The composer and the close/reopen buttons appear only when the sign-in may
                // write.
                if (canWrite) item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            label = commentMarkdownLabel,
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 2,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The draft is cleared only when the callback reports success, so a
                            // failed send keeps the text. The button stays disabled while work is
                            // running or the text is blank, for example "   ".
                            Button(
                                onClick = { vm.comment(text) { ok -> if (ok) text = "" } },
                                enabled = !working && text.isNotBlank(),
                                content = commentButtonLabel,
                            )
                            // Shows only the action that fits the current state: Close for an open
                            // issue, Reopen for a closed one.
                            if (thread.issue.isOpen) {
                                OutlinedButton(onClick = { vm.close() }, enabled = !working, content = closeIssueButtonLabel)
                            } else {
                                OutlinedButton(onClick = vm::reopen, enabled = !working, content = reopenButtonLabel)
                            }
                        }
                    }
                }
            }
        }
    }

    when {
        // The dialogs are drawn outside AppScreen and only when the issue is loaded. If the issue
        // goes back to null, the dialog disappears but editing keeps its value, so the dialog
        // returns once the issue loads again.
        issue == null -> {}
        // The labels dialog takes the view model because it loads the label list and saves through
        // it; the assignees dialog gets only a save callback.
        editing == "labels" -> LabelsDialog(vm, issue) { editing = null }
        editing == "assignees" -> AssigneesDialog(issue, me, onSave = vm::setAssignees) { editing = null }
    }
}

@Composable
private fun IssueHeader(issue: Issue) {
    // Status colors come from the theme's composition local: ok tints an open issue and warn a
    // closed one.
    val palette = LocalStatusColors.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (issue.isOpen) {
                Icon(Icons.Outlined.RadioButtonUnchecked, null, tint = palette.ok)
                Text("Open", color = palette.ok, style = MaterialTheme.typography.labelLarge)
            } else {
                Icon(Icons.Outlined.CheckCircle, null, tint = palette.warn)
                // Underscores in the reason become spaces, so "not_planned" reads "Closed as not
                // planned"; a blank reason gives just "Closed".
                Text(
                    "Closed" + if (issue.reason.isNotBlank()) " as ${issue.reason.replace('_', ' ')}" else "",
                    color = palette.warn,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        Text(issue.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The count comes from the issue's own comments field, not from the loaded list. Only a
        // count of exactly 1 drops the plural, so 0 reads "0 comments".
        Text(
            "${issue.author} opened this ${relativeTime(issue.createdMs)} · " +
                "${issue.comments} comment${if (issue.comments == 1) "" else "s"}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (issue.labels.isNotEmpty()) {
            // FlowRow wraps the label chips onto further lines when they exceed the width.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                issue.labels.forEach { LabelChip(it) }
            }
        }
        // Assignee names are joined with ", ", for example "Assigned to ana, bo".
        Text(
            if (issue.assignees.isEmpty()) "No one assigned" else "Assigned to ${issue.assignees.joinToString(", ")}",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** One comment: who wrote it and when, then its Markdown. */
@Composable
fun CommentCard(comment: Comment) {
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${comment.author} · ${relativeTime(comment.createdMs)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The body is rendered as Markdown, with NoImages passed as the image transformer.
            Markdown(comment.body, imageTransformer = NoImages)
        }
    }
}

@Composable
private fun LabelsDialog(vm: IssueViewModel, issue: Issue, onClose: () -> Unit) {
    val labels by vm.labels.collectAsStateWithLifecycle()
    // Seeded from the issue's current label names. This state lives only while the dialog is in
    // composition, so reopening the dialog starts again from the issue's labels.
    val chosen = remember { mutableStateListOf(*issue.labels.map { it.name }.toTypedArray()) }
    // The label list loads through LoadContent, is capped at 360dp, and is keyed by name.
    // LabelItemContent builds each row from the list and the chosen names. Save sends a snapshot
    // of the chosen names and then closes; Cancel or dismissing sends nothing.
    AlertDialog(
        onDismissRequest = onClose,
        title = labelsLabel,
        text = {
            LoadContent(labels, onRetry = vm::loadLabels, Modifier.heightIn(max = 360.dp)) { list ->
                LazyColumn { items(list.size, key = { list[it].name }) { i -> LabelItemContent(list, chosen)(this, i) } }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.setLabels(chosen.toList())
                onClose()
            }, content = saveButtonLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelButtonLabel) },
    )
}

@Composable
private fun AssigneesDialog(issue: Issue, me: String, onSave: (List<String>) -> Unit, onClose: () -> Unit) {
    // Seeded from the issue's assignees and reset each time the dialog opens, as with the labels
    // dialog.
    val names = remember { mutableStateListOf(*issue.assignees.toTypedArray()) }
    var typed by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = assigneesLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row removes its own name; because both add paths skip names already
                // present, the list holds no duplicates unless the issue itself had them.
                names.forEach { name ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f))
                        IconButton(onClick = { names.remove(name) }) { Icon(Icons.Outlined.Close, "Remove $name") }
                    }
                }
                // "Assign me" adds [me] and is hidden once that name is in the list.
                if (me !in names) TextButton(onClick = { names += me }, content = assignMeButtonLabel)
                // The add icon appends the typed name only if it is non-blank and not already
                // present, and clears the field either way. Typing an existing name and pressing
                // add just empties the field.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = usernameLabel,
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = {
                            if (typed.isNotBlank() && typed !in names) names += typed
                            typed = ""
                        }, content = addIcon)
                    },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(names.toList())
                onClose()
            }, content = saveAssigneesButtonLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelAssigneesButtonLabel) },
    )
}

/**
 * The form for a new issue; once the hub has opened it, [onCreated] gets its number.
 */
@Composable
fun NewIssueScreen(vm: NewIssueViewModel, onBack: () -> Unit, onCreated: (number: Long) -> Unit) {
    val working by vm.working.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // Turns non-null once the view model reports the new issue.
    val created by vm.created.collectAsStateWithLifecycle()
    var title by rememberSaveable { mutableStateOf("") }
    var body by rememberSaveable { mutableStateOf("") }

    // Keyed on created, so onCreated runs once for each distinct non-null value, receiving the new
    // issue's number.
    LaunchedEffect(created) { created?.let { onCreated(it.number) } }

    AppScreen(title = "New issue", subtitle = "${vm.owner}/${vm.name}", onBack = onBack) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the title is required; the description may stay empty.
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = titleLabel, singleLine = true)
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = descriptionMarkdownLabel, minLines = 6)
            // Errors are shown inline under the fields, not in a snackbar, and stay until the view
            // model's error changes.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Enabled only when no request is running and the title is non-blank; title and body
            // are passed exactly as typed.
            Button(
                onClick = { vm.open(title, body) },
                enabled = !working && title.isNotBlank(),
                content = openIssueButtonLabel,
            )
        }
    }
}
