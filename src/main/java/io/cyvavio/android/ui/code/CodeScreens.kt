/*
 * Renders the code screens: one file at a revision, a list of changes, and one change with a diff
 * for each of its files. Each screen collects its view model's state with lifecycle awareness and
 * passes it to LoadContent with the view model's refresh. The loaded value is drawn inside
 * LoadContent's content lambda. CodeView and DiffRow both draw monospace lines with a
 * right-aligned number gutter sized by the same digits-times-8-plus-8 rule. ChangeScreen holds
 * which files are expanded as saveable state, seeded by openByDefault. fileDiffs reads that state
 * and changes it only through its onToggle callback.
 */
package io.cyvavio.android.ui.code

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mikepenz.markdown.m3.Markdown
import io.cyvavio.android.api.ChangeSummary
import io.cyvavio.android.api.DiffLine
import io.cyvavio.android.api.FileChange
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.NoImages
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.theme.LocalStatusColors

/**
 * The file at a revision: a header naming the path, a Markdown/Raw toggle when
 * the file is Markdown, and the body.
 */
@Composable
fun FileScreen(vm: FileViewModel, onBack: () -> Unit, onOpenHistory: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Starts on Preview for Markdown files and survives configuration changes. For any other file
    // it starts false and is never read, because both the chips and the preview branch check
    // vm.isMarkdown first.
    var markdown by rememberSaveable { mutableStateOf(vm.isMarkdown) }

    // Keeps only the last path segment, so "src/a/B.kt" becomes "B.kt". A path with no '/' is
    // shown whole.
    val title = vm.path.substringAfterLast('/')
    // The ref is cut to 24 characters, so a 40-character hash shows only its first 24.
    val subtitle = "${vm.owner}/${vm.name} · ${vm.ref.take(24)} · ${vm.path}"

    AppScreen(
        title = title,
        subtitle = subtitle,
        onBack = onBack,
        actions = {
            // Opens the history of this file.
            IconButton(onClick = onOpenHistory) {
                Icon(Icons.Outlined.History, contentDescription = "History of this file")
            }
        },
    ) {
        // The column below is built only when the state holds loaded text.
        LoadContent(state, vm::refresh) { text ->
            Column {
                // The chips appear only for Markdown files. Tapping either chip sets the saved
                // flag, so a plain file never shows them.
                if (vm.isMarkdown) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = markdown,
                            onClick = { markdown = true },
                            label = { Text("Preview") },
                        )
                        FilterChip(
                            selected = !markdown,
                            onClick = { markdown = false },
                            label = { Text("Raw") },
                        )
                    }
                }
                // The rendered document is a single lazy item, so the preview is not split per
                // line the way CodeView is.
                if (vm.isMarkdown && markdown) {
                    LazyColumn {
                        item {
                            Box(
                                modifier = Modifier.padding(16.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Markdown(text, imageTransformer = NoImages)
                            }
                        }
                    }
                } else {
                    // Raw mode for a Markdown file and every other file share this view. The path
                    // goes along to highlightLines with the text.
                    CodeView(text, vm.path)
                }
            }
        }
    }
}

/**
 * Render the text with line numbers.
 *
 * It is lazy because text files can be long. The gutter's width is based on
 * the line count rather than the digits in the numbers currently shown, so the
 * left edge sits still as it scrolls.
 */
@Composable
fun CodeView(text: String, path: String) {
    val dark = isSystemInDarkTheme()
    // Highlighting reruns only when the text, the path or the system dark setting changes.
    // Switching the theme re-styles every line.
    val lines = remember(text, path, dark) {
        // A trailing newline ends the last line rather than starting a new,
        // empty numbered one.
        highlightLines(text.removeSuffix("\n"), path, dark)
    }
    // Digits in the line count. 1234 lines give 4, so each number cell is 4 * 8 + 8 = 40dp wide,
    // with 4dp of that as end padding.
    val width = lines.size.toString().length
    val xScroll = rememberScrollState()

    // One selection container around the whole list, so a selection can span
    // lines.
    SelectionContainer {
        // One horizontal scroll state wraps the whole list, so every line shifts sideways together
        // instead of each row scrolling on its own.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(xScroll),
        ) {
            // i counts from zero, so the first line is labelled 1.
            itemsIndexed(lines) { i, line ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Right-aligned inside a fixed width, so numbers with fewer digits line up
                    // under the widest.
                    Text(
                        text = (i + 1).toString(),
                        modifier = Modifier.width((width * 8 + 8).dp).padding(end = 4.dp),
                        color = MaterialTheme.colorScheme.outline,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Shown as highlightLines returned it, with no line numbers.
                    Text(
                        text = line,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Changes of a repository, or of one path in it.
 *
 * Older changes load on demand from a button that says how many are left.
 */
@Composable
fun HistoryScreen(vm: HistoryViewModel, onBack: () -> Unit, onOpenChange: (ChangeSummary) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // listOfNotNull drops the path when it is null, so a whole-repository history shows only
    // "owner/name · ref", with the ref cut to 24 characters.
    val scope = listOfNotNull("${vm.owner}/${vm.name}", vm.ref.take(24), vm.path).joinToString(" · ")
    AppScreen(
        title = "History",
        subtitle = scope,
        onBack = onBack,
    ) {
        LoadContent(state, vm::refresh) { page ->
            LazyColumn {
                // Rows are keyed by hash. Hashes must be unique within the page, because
                // LazyColumn rejects duplicate keys.
                items(page.changes, key = { it.hash }) { c ->
                    ChangeRow(c) { onOpenChange(c) }
                }
                // The button is offered only while the page reports more changes.
                if (page.hasMore) {
                    item {
                        // Disabled while loading, so another tap cannot call more until the
                        // current load settles.
                        TextButton(
                            onClick = vm::more,
                            enabled = !page.loadingMore,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                if (page.loadingMore) {
                                    "Loading…"
                                } else {
                                    // A failure message takes the place of the count while the
                                    // button stays enabled, so the same tap retries. With total
                                    // 120 and 50 loaded, it reads "Older changes (70 more)".
                                    page.moreFailed
                                        ?: "Older changes (${page.total - page.changes.size} more)"
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ChangeRow(summary: ChangeSummary, onClick: () -> Unit) {
    // An empty subject shows "(no message)". The author's account is preferred to their name, and
    // the short hash is cut to 8 characters.
    ListItem(
        headlineContent = { Text(summary.subject.ifEmpty { "(no message)" }, maxLines = 2) },
        supportingContent = {
            Text("${summary.author.account ?: summary.author.name} · ${relativeTime(summary.whenMs)}")
        },
        trailingContent = {
            Text(
                summary.short.take(8),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall,
            )
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
    // Each row carries its own divider beneath it.
    HorizontalDivider()
}

/**
 * Which files start open when a change comes in: all of them when the change
 * is small (at most five files and 400 diff lines), none otherwise.
 */
fun openByDefault(files: List<FileChange>) =
    if (files.size <= 5 && files.sumOf { it.lines.size } <= 400) files.map { it.path }.toSet() else emptySet()

/**
 * A change: its message, where it is, and then its files one after another.
 *
 * The message body is rendered as Markdown.
 */
@Composable
fun ChangeScreen(vm: ChangeViewModel, onBack: () -> Unit, onOpenFile: (String) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = LocalStatusColors.current
    AppScreen(
        title = vm.hash.take(12),
        subtitle = "${vm.owner}/${vm.name}",
        onBack = onBack,
    ) {
        LoadContent(state, vm::refresh) { d ->
            // Keyed on the hash, so opening a different change starts it over.
            val open = rememberSaveable(d.change.hash) {
                // Three files with 120 diff lines in all start fully open. Six files, or any count
                // whose lines add up to over 400, start with every file closed.
                mutableStateOf(openByDefault(d.files).toList())
            }
            LazyColumn {
                item {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(d.change.subject, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${d.change.author.account ?: d.change.author.name} · " +
                                relativeTime(d.change.whenMs),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The first line of the message is the subject already shown above, so it
                        // is dropped. What is left is trimmed, and a one-line message leaves an
                        // empty body, which skips the Markdown.
                        val body = d.change.message.lines().drop(1).joinToString("\n").trim()
                        if (body.isNotEmpty()) {
                            Markdown(body, imageTransformer = NoImages)
                        }
                        // Bookmarks are listed as they come and tags get a prefix. Bookmarks
                        // ["main"] and tags ["v1"] read "In main, tag v1".
                        val where = d.inBookmarks + d.inTags.map { "tag $it" }
                        if (where.isNotEmpty()) {
                            Text(
                                "In ${where.joinToString(", ")}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    HorizontalDivider()
                }
                // The file rows go into the same LazyColumn after the header item, so the message
                // and every diff scroll as one list.
                fileDiffs(
                    files = d.files,
                    open = open.value,
                    added = colors.ok,
                    removed = colors.bad,
                    onToggle = { path ->
                        open.value = if (path in open.value) open.value - path else open.value + path
                    },
                    // A removed file has nothing to open.
                    onOpen = { f -> f.takeUnless { it.kind == "removed" }?.let { { onOpenFile(f.path) } } },
                )
            }
        }
    }
}

/** Every file's rows as one flat run of lazy items: a closed file costs its
 *  header row, an open one its diff lines as well. */
fun LazyListScope.fileDiffs(
    files: List<FileChange>,
    open: List<String>,
    added: Color,
    removed: Color,
    onToggle: (String) -> Unit,
    onOpen: (FileChange) -> (() -> Unit)?,
) {
    // Files appear in the order given. The items for a closed file end with its header.
    for (f in files) {
        val isOpen = f.path in open
        // The header is keyed by the path alone. The other keys append a NUL and a suffix to the
        // path, so a file's header, lines, note and rule keys all differ.
        item(key = f.path) {
            FileRow(f, isOpen, added, removed, { onToggle(f.path) }, onOpen(f))
        }
        if (isOpen) {
            // The gutter is as wide as the largest number anywhere in the
            // file's diff, so every line of it numbers the same edge.
            val width = f.lines.maxOfOrNull { maxOf(it.old ?: 0, it.new ?: 0) }
                ?.toString()?.length ?: 1
            // Nulls count as 0 in the width above. With a largest old number of 98 and a largest
            // new number of 103, the width is 3. An empty diff falls back to 1.
            items(
                count = f.lines.size,
                key = { i -> "${f.path}\u0000$i" },
            ) { i -> DiffRow(f.lines[i], width, added, removed) }
            // Say why there are no lines, or why they stop.
            if (f.lines.isEmpty() || f.truncated) {
                // Truncation wins over emptiness: a truncated file with no lines still gets the
                // "goes on" note.
                item(key = "${f.path}\u0000end") {
                    Text(
                        if (f.truncated) {
                            "The diff goes on; open the file to see it whole."
                        } else {
                            "No lines changed (${f.kind})."
                        },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Only open files get a closing divider. A closed file's header row draws none of its
            // own.
            item(key = "${f.path}\u0000rule") { HorizontalDivider() }
        }
    }
}

/**
 * One file's header. The kind, or the rename source, sits beside the added and removed counts in
 * their colours. A tap anywhere toggles the diff, and the open-file button appears only when
 * onOpen is non-null. From ChangeScreen that means every kind except "removed".
 */
@Composable
private fun FileRow(
    f: FileChange,
    open: Boolean,
    added: Color,
    removed: Color,
    onToggle: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    ListItem(
        headlineContent = { Text(f.path) },
        supportingContent = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only "renamed" shows where the file came from. Every other kind shows its name
                // as is.
                Text(if (f.kind == "renamed") "renamed from ${f.from}" else f.kind)
                Text("+${f.added}", color = added)
                Text("−${f.removed}", color = removed)
            }
        },
        // Whether the diff is shown.
        leadingContent = {
            Icon(
                if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = if (open) "Hide the diff" else "Show the diff",
            )
        },
        trailingContent = onOpen?.let { openFile ->
            { IconButton(onClick = openFile) { Icon(Icons.AutoMirrored.Outlined.OpenInNew, "Open file") } }
        },
        modifier = Modifier.clickable(onClick = onToggle),
    )
}

/** One line of a diff: an old number, a new number, a mark, the text. A gap
 *  carries no numbers, only its text. */
@Composable
private fun DiffRow(line: DiffLine, width: Int, added: Color, removed: Color) {
    // Added and deleted lines get a 14% tint of their colour, and gap rows a surface shade. Any
    // other kind, such as an unchanged context line, has no background.
    val bg = when (line.kind) {
        "add" -> added.copy(alpha = 0.14f)
        "del" -> removed.copy(alpha = 0.14f)
        "gap" -> MaterialTheme.colorScheme.surfaceVariant
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A gap draws only its text and returns before the gutters. Blank text shows just the
        // ellipsis.
        if (line.kind == "gap") {
            Text(
                if (line.text.isBlank()) "⋯" else "⋯ ${line.text}",
                modifier = Modifier.padding(vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            return
        }
        // The same rule as CodeView: a width of 3 gives 32dp per number column, and 64dp for both.
        val gutter = width.dp * 8 + 8.dp // width counts digits
        // A line present only in the new file has no old number, so this cell stays empty. The
        // next cell likewise stays empty for a deleted line.
        Text(
            line.old?.toString() ?: "",
            modifier = Modifier.width(gutter).padding(end = 4.dp),
            textAlign = TextAlign.End,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
        Text(
            line.new?.toString() ?: "",
            modifier = Modifier.width(gutter).padding(end = 4.dp),
            textAlign = TextAlign.End,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
        // The fixed 12dp mark column keeps the text column starting at the same x on every row.
        Text(
            when (line.kind) { "add" -> "+"; "del" -> "−"; else -> " " },
            modifier = Modifier.width(12.dp),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            color = when (line.kind) {
                "add" -> added
                "del" -> removed
                else -> MaterialTheme.colorScheme.outline
            },
        )
        // The weight gives the text all the width left in the row, so long lines wrap here instead
        // of scrolling sideways as in CodeView.
        Text(
            line.text,
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
