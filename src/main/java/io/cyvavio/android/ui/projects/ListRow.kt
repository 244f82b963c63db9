package io.cyvavio.android.ui.projects

import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import io.cyvavio.android.ui.theme.Tones

/** A tappable row: an [icon] in the project tone, a [title] and a [subtitle] under it. */
@Composable
fun ListRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null, tint = Tones.project) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
