/*
 * Renders a Repository as a Material list row with a book icon, and the whole row is the click
 * target.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.theme.Tones

/**
 * One repository in a list: `owner/name`, its description and when it last changed. [selected]
 * marks the one open beside the list.
 */
@Composable
fun RepositoryCard(repository: Repository, onClick: () -> Unit, selected: Boolean = false) {
    ListItem(
        headlineContent = { Text(repository.slug, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Column {
                // A blank description, whether empty or only spaces, is left out, so the row keeps
                // just the update line.
                if (repository.description.isNotBlank()) {
                    Text(repository.description, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // An updatedMs of 0 reads "updated some time ago", and one five minutes old reads
                // "updated 5 min ago".
                Text("updated ${relativeTime(repository.updatedMs)}", style = MaterialTheme.typography.labelSmall)
            }
        },
        leadingContent = { Icon(Icons.Outlined.Book, contentDescription = null, tint = Tones.repository) },
        colors = if (selected) {
            // The selected row takes the secondary container colour, while every other row keeps
            // the default list colours.
            ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        } else {
            ListItemDefaults.colors()
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
