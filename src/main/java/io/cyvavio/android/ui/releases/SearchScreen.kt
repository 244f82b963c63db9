package io.cyvavio.android.ui.releases

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMerge
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.SearchHit
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.EmptyState
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.theme.LocalStatusColors

/** The Search destination: a query, then the issues and proposals it finds; [onOpen] takes the one tapped. */
@Composable
fun SearchScreen(vm: SearchViewModel, onOpen: (SearchHit) -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    AppScreen(title = "Search") {
        Column(Modifier.fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Issues and proposals") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search(query) }),
            )
            when (val s = state) {
                null -> EmptyState(Icons.Outlined.Search, "Search the hub", "Find issues and proposals in the repositories you can see.")
                else -> LoadContent(s, onRetry = { vm.search(query) }) { hits ->
                    if (hits.isEmpty()) {
                        EmptyState(Icons.Outlined.SearchOff, "Nothing matches", "No issue or proposal holds every word searched for.")
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            items(hits, key = { "${it.kind} ${it.repository}#${it.number}" }) { hit -> HitRow(hit) { onOpen(hit) } }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HitRow(hit: SearchHit, onClick: () -> Unit) {
    val isProposal = hit.kind == "proposal"
    ListItem(
        leadingContent = {
            if (isProposal) {
                Icon(Icons.AutoMirrored.Outlined.CallMerge, "Proposal", tint = LocalStatusColors.current.ok)
            } else {
                Icon(Icons.Outlined.RadioButtonChecked, "Issue", tint = LocalStatusColors.current.ok)
            }
        },
        overlineContent = { Text("${hit.repository} #${hit.number}") },
        headlineContent = { Text(hit.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        supportingContent = if (hit.snippet.isBlank()) null else {
            { Text(hit.snippet, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
    HorizontalDivider()
}
