/*
 * Fetches a clone URL once through urlFor and shows it as selectable monospace text. On failure it
 * shows the failure's message, with a spinner until either arrives. Copy stays disabled until a
 * URL is ready, then runs copyToClipboard in a coroutine with the copied state that the button
 * label reads.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontFamily
import io.cyvavio.android.api.userMessage
import kotlinx.coroutines.launch

/** The repository's clone URL, loaded by [urlFor], to read or copy to the clipboard. */
@Composable
fun CloneDialog(urlFor: suspend () -> String, onDismiss: () -> Unit) {
    // Read here rather than in the dialog's slots, so that the dialog is drawn again when it arrives.
    val url = produceState<Result<String>?>(null) { value = runCatching { urlFor() } }.value
    // Plain remember, so the label goes back to "Copy" whenever the dialog is composed anew.
    val copied = remember { mutableStateOf(false) }
    val clipboard = LocalClipboard.current
    // The scope is tied to the dialog's composition; a copy still running is cancelled when the
    // dialog leaves.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Clone") },
        text = {
            url?.fold(
                onSuccess = { SelectionContainer { Text(it, fontFamily = FontFamily.Monospace) } },
                onFailure = { Text(it.userMessage(), color = MaterialTheme.colorScheme.error) },
            ) ?: CircularProgressIndicator()
        },
        confirmButton = {
            val ready = url?.getOrNull()
            TextButton(onClick = { scope.launch { copyToClipboard(clipboard, ready!!, copied) } }, enabled = ready != null) {
                // The click's ready!! relies on enabled being false while ready is null, that is,
                // while loading or after a failure.
                Text(if (copied.value) "Copied" else "Copy")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
