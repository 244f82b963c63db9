/*
 * For each lazy-list index, looks up the entry and passes Entry a remembered click handler.
 */
package io.cyvavio.android.ui.code

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.cyvavio.android.api.TreeEntry

/** Row content for one tree entry: directories open in the browser, files are passed to `onOpenFile`. */
internal class CodeBrowserItemContent(
    private val items: List<TreeEntry>,
    private val vm: CodeViewModel,
    private val onOpenFile: (path: String, ref: String) -> Unit,
    private val ref: State<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // The handler is rebuilt only when the entry, view model, callback or ref holder changes,
        // so recompositions reuse it.
        val onClick: () -> Unit = remember(entry, vm, onOpenFile, ref) {
            {
                // Reads ref.value at click time, so a file opens at the ref current then.
                if (entry.isDir) vm.open(entry.path) else onOpenFile(entry.path, ref.value)
            }
        }

        Entry(entry, onClick)
    }
}
