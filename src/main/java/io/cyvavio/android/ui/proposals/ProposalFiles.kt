/*
 * Shows a proposal's changed file diffs from its view model's load state. It shows an empty notice
 * when no files come back, and otherwise keeps a saved list of expanded files that the user
 * toggles.
 */
package io.cyvavio.android.ui.proposals

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.ui.code.fileDiffs
import io.cyvavio.android.ui.code.openByDefault
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.theme.LocalStatusColors

/**
 * The changed files of a proposal, shown read-only.
 */
@Composable
fun ProposalFilesScreen(vm: ProposalFilesViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    val c = LocalStatusColors.current

    AppScreen(title = "Files · #${vm.number}", subtitle = "${vm.owner}/${vm.name}", onBack = onBack) {
        // Retry calls vm.refresh, which starts a new load of the diff.
        LoadContent(state, onRetry = vm::refresh) { files ->
            if (files.isEmpty()) {
                EmptyState(Icons.Outlined.Description, "No files changed",
                    "This proposal's changes are already on its target, or change nothing.")
            } else {
                // Open files start from openByDefault and are remembered across recreation; keying
                // on number makes a different proposal start fresh.
                val open = rememberSaveable(vm.number) { mutableStateOf(openByDefault(files).toList()) }
                LazyColumn {
                    fileDiffs(files, open.value, c.ok, c.bad,
                        onToggle = { open.value = if (it in open.value) open.value - it else open.value + it },
                        onOpen = { null })  // read-only: no opening whole files here
                }
            }
        }
    }
}
