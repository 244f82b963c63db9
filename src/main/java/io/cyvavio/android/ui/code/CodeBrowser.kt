/*
 * Draws one repository folder from CodeViewModel's flows: state holds the loaded listing, while
 * ref, path and refs drive the top bar. Taps either go back to the view model (setRef, up,
 * loadRefs, refresh) or leave through onOpenFile and onOpenHistory, so navigation stays with the
 * caller. readableSize formats byte counts for display.
 */
package io.cyvavio.android.ui.code

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mikepenz.markdown.m3.Markdown
import io.cyvavio.android.api.TreeEntry
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.NoImages
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.theme.LocalStatusColors
import io.cyvavio.android.ui.theme.Tones

/**
 * The Code tab: a bar with the ref picker, the folder (with a way up) and its history, then the
 * folder's entries, folders first, and its README beneath them.
 */
@Composable
fun CodeBrowser(vm: CodeViewModel, onOpenFile: (path: String, ref: String) -> Unit, onOpenHistory: (path: String) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegated value, so the State itself can be handed to the row
    // builder below.
    val ref = vm.ref.collectAsStateWithLifecycle()
    val path by vm.path.collectAsStateWithLifecycle()
    val refs by vm.refs.collectAsStateWithLifecycle()
    var picking by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                // Each time the menu opens, the view model is asked for the refs again; the chip
                // shows at most the first 24 characters of the ref name.
                AssistChip(
                    onClick = { vm.loadRefs(); picking = true },
                    label = { Text(ref.value.take(24)) },
                    trailingIcon = { Icon(Icons.Outlined.ArrowDropDown, "Switch bookmark or tag") },
                )
                DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                    // While refs load, or after they fail, the menu holds one disabled line that
                    // shows the state.
                    when (val r = refs) {
                        Load.Loading -> DropdownMenuItem(text = { Text("Loading…") }, onClick = {}, enabled = false)
                        is Load.Failed -> DropdownMenuItem(text = { Text(r.message) }, onClick = {}, enabled = false)
                        is Load.Ready -> {
                            // The pair's first list is shown as bookmarks and its second as tags,
                            // with bookmarks first; choosing one closes the menu before the ref is
                            // switched.
                            val named = r.value.first.map { it to Icons.Outlined.Bookmark } + r.value.second.map { it to Icons.Outlined.Sell }
                            named.forEach { (name, icon) ->
                                DropdownMenuItem(
                                    text = { Text(name) },
                                    leadingIcon = { Icon(icon, if (icon == Icons.Outlined.Sell) "Tag" else "Bookmark") },
                                    onClick = { picking = false; vm.setRef(name) },
                                )
                            }
                        }
                    }
                }
            }
            // An empty path is the root, which has no Up button and is shown as "/".
            if (path.isNotEmpty()) {
                IconButton(onClick = { vm.up() }) { Icon(Icons.Outlined.ArrowUpward, "Up a folder") }
            }
            // A long path is cut at its start, so the deepest folders stay in view.
            Text(
                path.ifEmpty { "/" },
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.StartEllipsis,
            )
            // Passes the current path, which is empty at the root, so the caller opens the history
            // of this folder.
            IconButton(onClick = { onOpenHistory(path) }) { Icon(Icons.Outlined.History, "History of this folder") }
        }
        HorizontalDivider()
        LoadContent(state, onRetry = vm::refresh) { dir ->
            if (dir.entries.isEmpty()) {
                // An empty folder names the ref it was read at, in place of a list.
                EmptyState(Icons.Outlined.FolderOpen, "Nothing here", "This folder holds no files at ${dir.ref}.")
            } else {
                // One row builder serves the whole list and is called with the item scope and
                // index of each entry.
                val row = CodeBrowserItemContent(dir.entries, vm, onOpenFile, ref)
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by each entry's path, which lets Compose keep a row's state
                    // with its entry when the listing changes.
                    items(
                        dir.entries.size,
                        key = ItemKeyFunction({ (it as TreeEntry).path }, dir.entries),
                        contentType = ItemContentTypeFunction(NullContentTypeFunction, dir.entries),
                    ) { i -> row(this, i) }
                    // When the listing carries a README, it is added after the entries as the last
                    // item; its NUL-prefixed key stays apart from the path keys.
                    dir.readme?.let { readme ->
                        item(key = "\u0000readme") {
                            Panel(Modifier.fillMaxWidth().padding(16.dp)) {
                                // The heading is the file name alone: "docs/README.md" shows
                                // "README.md".
                                Text(
                                    readme.path.substringAfterLast('/'),
                                    modifier = Modifier.padding(start = 16.dp, top = 12.dp),
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                Box(Modifier.padding(16.dp)) {
                                    val p = readme.path.lowercase()
                                    // The check ignores case, so "README.MD" renders as Markdown,
                                    // while any other extension, such as ".txt", is shown as
                                    // monospace plain text.
                                    if (p.endsWith(".md") || p.endsWith(".markdown")) {
                                        Markdown(readme.text, imageTransformer = NoImages)
                                    } else {
                                        Text(readme.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One row of a folder listing: a folder or a file with its size, marked when executable or conflicted. */
@Composable
internal fun Entry(entry: TreeEntry, onClick: () -> Unit) {
    // Folders get no second line; files get one only when they have a size or are executable.
    ListItem(
        headlineContent = { Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = if (entry.isDir) null else {
            {
                // Marks are joined with a middle dot: a 20480-byte executable reads "20.0 KB ·
                // executable", and a file with no size and no exec bit shows nothing.
                val marks = listOfNotNull(entry.size?.let(::readableSize), "executable".takeIf { entry.exec })
                if (marks.isNotEmpty()) Text(marks.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
        },
        leadingContent = {
            if (entry.isDir) {
                Icon(Icons.Outlined.Folder, "Folder", tint = Tones.folder)
            } else {
                Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, "File", tint = Tones.plain)
            }
        },
        trailingContent = if (entry.conflicted) {
            { Icon(Icons.Outlined.Warning, "Conflicted", tint = LocalStatusColors.current.bad) }
        } else {
            // Only conflicted entries get a trailing warning icon.
            null
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
    // Each row draws its own divider beneath it, the last row included.
    HorizontalDivider()
}

/** A byte count for people: 512 B, 20.0 KB, 8.6 MB. */
fun readableSize(bytes: Long): String = when {
    // Below 1024 the count is printed whole, so 512 gives "512 B".
    bytes < 1024 -> "$bytes B"
    // Each larger unit divides by 1024 once more and keeps one decimal, so 1536 gives "1.5 KB".
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    // The Long literal keeps this bound in Long arithmetic; 5,000,000 bytes gives "4.8 MB", and
    // anything from 1024³ up is shown in GB.
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}
