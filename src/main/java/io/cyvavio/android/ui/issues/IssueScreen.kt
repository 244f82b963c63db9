package io.cyvavio.android.ui.issues

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Label
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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

internal val saveEditButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

internal val cancelEditButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val titleLabel: @Composable () -> Unit = { Text("Title") }

internal val descriptionMarkdownLabel: @Composable () -> Unit = { Text("Description (Markdown)") }

internal val openIssueButtonLabel: @Composable RowScope.() -> Unit = { Text("Open issue") }
