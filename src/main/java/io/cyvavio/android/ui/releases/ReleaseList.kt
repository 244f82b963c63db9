/*
 * Shows a repository's releases as cards in a lazy list, driven by the view model's state through
 * LoadContent, with retry calling refresh. Each card has a header with the tag, status badges and
 * an open button, then title, a byline, Markdown notes drawn without images, and one row per
 * asset. Both the open button and the asset rows pass a URL up to the platform UriHandler.
 */
package io.cyvavio.android.ui.releases

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mikepenz.markdown.m3.Markdown
import io.cyvavio.android.api.Release
import io.cyvavio.android.ui.code.readableSize
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.NoImages
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.LocalStatusColors
import io.cyvavio.android.ui.theme.Tones

/** The Releases tab: each release, newest first, with its notes and its assets to download. */
@Composable
fun ReleaseList(vm: ReleasesViewModel) {
    // Collection pauses while the screen is below the started lifecycle state, so a hidden list
    // isn't recomposed.
    val state by vm.state.collectAsStateWithLifecycle()
    // Read here in composition, because the onOpen lambda handed to each card is not composable
    // and cannot read it.
    val uriHandler = LocalUriHandler.current
    LoadContent(state, onRetry = vm::refresh) { list ->
        if (list.isEmpty()) {
            // An empty loaded list gets a message naming owner/name instead of a blank screen.
            EmptyState(Icons.Outlined.NewReleases, "No releases yet", "Releases for ${vm.owner}/${vm.name} show here.")
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by tag, so tags must be unique in the list; LazyColumn throws on
                // a duplicate key.
                items(list, key = { it.tag }) { r -> ReleaseCard(r) { url -> uriHandler.openUri(url) } }
            }
        }
    }
}

@Composable
private fun ReleaseCard(release: Release, onOpen: (String) -> Unit) {
    // Theme status colours give the ok tone to the Latest badge and the warn tone to the
    // Pre-release badge.
    val status = LocalStatusColors.current
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Outlined.Sell, null, tint = Tones.release)
                Text(release.tag, color = Tones.release, style = MaterialTheme.typography.titleMedium)
                // Each flag is checked on its own, so a release can carry both badges.
                if (release.latest) Badge("Latest", status.ok)
                if (release.prerelease) Badge("Pre-release", status.warn)
                if (release.url.isNotBlank()) {
                    // The weighted row takes the leftover header width and pushes the open button
                    // to the far end.
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                        IconButton(onClick = { onOpen(release.url) }) {
                            Icon(Icons.AutoMirrored.Outlined.OpenInNew, "Open on the hub")
                        }
                    }
                }
            }
            if (release.title.isNotBlank()) Text(release.title, style = MaterialTheme.typography.titleSmall)
            // Author, relative creation time and, only when signer is non-null, "signed by …",
            // joined with " · "; an unsigned release shows just the first two parts.
            Text(
                listOfNotNull("by ${release.author}", relativeTime(release.createdMs), release.signer?.let { "signed by $it" })
                    .joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Blank notes render nothing; otherwise they are parsed as Markdown with NoImages as
            // the image transformer.
            if (release.notes.isNotBlank()) Markdown(release.notes, imageTransformer = NoImages)
            // Asset rows use a plain forEach because the whole card is a single lazy item. The
            // count text uses the singular only for exactly 1: "1 download", but "0 downloads" and
            // "3 downloads".
            release.assets.forEach { asset ->
                ListItem(
                    headlineContent = { Text(asset.name) },
                    supportingContent = {
                        Text("${readableSize(asset.size)} · ${asset.downloads} download${if (asset.downloads == 1L) "" else "s"}")
                    },
                    leadingContent = { Icon(Icons.Outlined.Download, "Download") },
                    modifier = Modifier.clickable { onOpen(asset.url) },
                )
            }
        }
    }
}

/** A small outlined word in [color]. */
@Composable
private fun Badge(text: String, color: Color) {
    // Border comes before padding, so the outline wraps the padded text: the word sits 6 by 2 dp
    // inside its 4 dp rounded border.
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.border(1.dp, color, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
