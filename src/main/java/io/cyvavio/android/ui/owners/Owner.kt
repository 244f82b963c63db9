/*
 * Draws the page for one owner: a header with avatar, shown name and a subtitle that differs for a
 * person or an organisation, then optional projects and the readable repositories. OwnerScreen
 * collects the model's state and hands it to LoadContent, whose content lambda receives the loaded
 * page and whose retry calls model::refresh. Avatars for the owner and for each organisation
 * member are fetched through rememberAvatar with the given api. Every click is passed out through
 * the callbacks, so navigation is decided by the caller. Section draws the shared heading style
 * used between the lists.
 */
package io.cyvavio.android.ui.owners

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Owner
import io.cyvavio.android.api.Project
import io.cyvavio.android.api.Repository
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.AvatarImage
import io.cyvavio.android.ui.common.LoadContent
import io.cyvavio.android.ui.common.relativeTime
import io.cyvavio.android.ui.common.rememberAvatar

/** A person or an organisation, with their projects and the repositories the session may read. */
@Composable
fun OwnerScreen(
    model: OwnerViewModel,
    api: HubApi,
    onBack: () -> Unit,
    onOpenOwner: (String) -> Unit,
    onOpenRepository: (Repository) -> Unit,
    onOpenProject: (Project) -> Unit,
) {
    // Collection is tied to the lifecycle, so state changes are only gathered while the screen is
    // at least started, and each new value recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()

    AppScreen(model.name, onBack = onBack) {
        LoadContent(state, onRetry = model::refresh) { page ->
            LazyColumn(Modifier.fillMaxSize()) {
                // The whole header is one lazy item, so it scrolls away together with the lists
                // below it.
                item {
                    Row(
                        Modifier.padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarImage(rememberAvatar(api, page.owner.name), page.owner.name, size = 64.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(page.owner.shownName, style = MaterialTheme.typography.titleLarge)
                            // For a person, the username is dropped when it equals the shown name,
                            // and the joined part is dropped when createdMs is zero or negative;
                            // the remaining parts are joined with " · ", giving an empty line if
                            // both drop. An organisation of 1 reads "organisation · 1 member", and
                            // one of 3 reads "organisation · 3 members".
                            Text(
                                when (val owner = page.owner) {
                                    is Owner.Person -> listOfNotNull(
                                        owner.user.username.takeIf { it != owner.shownName },
                                        "joined ${relativeTime(owner.user.createdMs)}".takeIf { owner.user.createdMs > 0 },
                                    ).joinToString(" · ")

                                    is Owner.Org ->
                                        "organisation · ${owner.org.members.size} " +
                                            if (owner.org.members.size == 1) "member" else "members"

                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Organisations also show their description and members
                    (page.owner as? Owner.Org)?.let { org ->
                        Column(
                            Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Blank descriptions are skipped rather than leaving an empty text
                            // row.
                            if (org.org.description.isNotBlank()) {
                                Text(org.org.description, style = MaterialTheme.typography.bodyMedium)
                            }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Members are plain name strings, so the same string serves as the
                                // chip label, the avatar lookup and the owner to open.
                                for (member in org.org.members) {
                                    AssistChip(
                                        onClick = { onOpenOwner(member) },
                                        label = { Text(member) },
                                        leadingIcon = { AvatarImage(rememberAvatar(api, member), member, size = 18.dp) },
                                    )
                                }
                            }
                        }
                    }
                }
                // Unlike repositories, the projects heading and rows appear only when there is at
                // least one project.
                if (page.projects.isNotEmpty()) {
                    item { Section("\u0050\u0072\u006f\u006a\u0065\u0063\u0074\u0073") }
                    // Lazy keys must be unique across the whole column, which is why project keys
                    // carry a "p" prefix before the number next to the repository slugs.
                    items(page.projects, key = { "p${it.number}" }) { project ->
                        ProjectItem(project, onOpenProject)
                    }
                }
                item {
                    // The repository heading is always present, and its wording tells an empty
                    // list apart from a filled one.
                    Section(if (page.repositories.isEmpty()) "No repositories you can read" else "Repositories")
                }
                items(page.repositories, key = { it.slug }) { repo ->
                    RepositoryItem(repo, onOpenRepository)
                }
            }
        }
    }
}

@Composable
internal fun Section(title: String) {
    // The larger top padding separates each heading from the rows of the list above it.
    Text(
        title,
        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
