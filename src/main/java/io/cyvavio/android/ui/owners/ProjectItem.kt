/*
 * Draws one project as a tappable list row: title as headline, number and description below, a
 * project icon in front and a lock at the end only when the project isn't public.
 */
package io.cyvavio.android.ui.owners

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.cyvavio.android.api.Project

/** One of the owner's open projects: its title, number and description, locked when not public. */
@Composable
internal fun ProjectItem(project: Project, onOpenProject: (Project) -> Unit) {
    // Blank parts are dropped before joining, so number 7 with a blank description reads "#7", and
    // with description "Roadmap" reads "#7 · Roadmap".
    ListItem(
        headlineContent = { Text(project.title) },
        supportingContent = { Text(listOf("#${project.number}", project.description).filter { it.isNotBlank() }.joinToString(" · ")) },
        leadingContent = ComposableSingletonsOwner.projectIcon,
        trailingContent = ComposableSingletonsOwner.lockIcon.takeIf { !project.public },
        modifier = Modifier.clickable { onOpenProject(project) },
    )
}
