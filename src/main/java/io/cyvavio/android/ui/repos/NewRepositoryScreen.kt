/*
 * Lets the user fill in a new repository and follow its making. The form fields live in
 * rememberSaveable state. The view model supplies the owner choices, the assistants for the chosen
 * owner and the progress in making. Picking an owner chip selects it and also asks the view model
 * for that owner's assistants, and Create hands every field to vm.create. The making state chooses
 * the layout: a status area above, and the form only until a repository exists.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.Visibility
import io.cyvavio.android.ui.common.AppScreen

/**
 * Makes a repository: its owner (the user or one of their organisations), name, description and
 * visibility, and, where an assistant may draft for that owner, what its starter should hold; then
 * how the making goes, and the way into the new repository.
 */
@Composable
fun NewRepositoryScreen(
    vm: NewRepositoryViewModel,
    onBack: () -> Unit,
    onOpen: (Repository) -> Unit,
) {
    val owners by vm.owners.collectAsStateWithLifecycle()
    // Only the first assistant is used, to offer the optional draft request.
    val assistants by vm.assistants.collectAsStateWithLifecycle()
    val making by vm.making.collectAsStateWithLifecycle()
    // The typed fields survive configuration changes. The owner starts as the user's own name, and
    // assistantsFor is called only when a chip is tapped, never for this initial pick.
    var owner by rememberSaveable { mutableStateOf(vm.username) }
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var visibility by rememberSaveable { mutableStateOf(Visibility.Public) }
    // Passed to create as typed, even when blank or when no assistant field was shown.
    var ask by rememberSaveable { mutableStateOf("") }

    AppScreen("New repository", onBack = onBack) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The status area shows only states tied to a made repository. Idle and Creating show
            // nothing here, and a Failed without a repository shows its message under the form
            // instead.
            when (val m = making) {
                is Making.Drafting -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    Text("${m.assistant} is drafting the starter of ${m.repo.slug}…")
                }
                is Making.Done -> {
                    Text("${m.repo.slug} is ready.", style = MaterialTheme.typography.titleMedium)
                    // The drafted file list appears only when the assistant produced at least one
                    // file.
                    if (m.files.isNotEmpty()) {
                        Text("${m.assistant} drafted:")
                        m.files.forEach { Text(it, fontFamily = FontFamily.Monospace) }
                    }
                    Button(onClick = { onOpen(m.repo) }) { Text("Open repository") }
                }
                is Making.Failed -> if (m.repo != null) {
                    // A failure after the repository was made still offers the way into it.
                    Text(m.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { onOpen(m.repo) }) { Text("Open repository") }
                }
                Making.Idle, Making.Creating -> Unit
            }
            // The form stays until a repository is made; a refusal shows above the button.
            val made = making is Making.Drafting || making is Making.Done || (making as? Making.Failed)?.repo != null
            // made holds for Drafting, Done, or a Failed carrying a repository. A Failed with a
            // null repo keeps the form open, so fields can be changed and Create tapped again.
            if (!made) {
                Text("Owner", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is selected when its string equals the current owner; an owner
                    // missing from the list leaves every chip unselected.
                    owners.forEach { choice ->
                        FilterChip(
                            selected = owner == choice,
                            onClick = {
                                owner = choice
                                vm.assistantsFor(choice)
                            },
                            label = { Text(choice) },
                        )
                    }
                }
                // Create stays disabled while the name is blank, including when it is only spaces.
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per Visibility entry, labelled with the enum constant's name.
                    Visibility.entries.forEach { choice ->
                        FilterChip(selected = visibility == choice, onClick = { visibility = choice }, label = { Text(choice.name) })
                    }
                }
                // The draft request field appears only when the chosen owner has an assistant, and
                // its label names the first one.
                assistants.firstOrNull()?.let { assistant ->
                    OutlinedTextField(
                        ask,
                        { ask = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("What should ${assistant.name} draft to start? (optional)") },
                        minLines = 2,
                    )
                }
                (making as? Making.Failed)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                // The bar and the disabled button together show that one create call is under way.
                if (making == Making.Creating) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Disabled while Creating, so a second tap cannot start a second create; the
                // fields are passed untrimmed.
                Button(
                    onClick = { vm.create(owner, name, description, visibility, ask) },
                    enabled = name.isNotBlank() && making != Making.Creating,
                ) { Text("Create") }
            }
        }
    }
}
