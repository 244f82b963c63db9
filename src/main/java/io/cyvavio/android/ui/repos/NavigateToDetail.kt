/*
 * Opens the detail pane for a repository and passes its slug as the pane's content key.
 * Repositories that share a slug therefore lead to the same destination.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import io.cyvavio.android.api.Repository

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal suspend fun ThreePaneScaffoldNavigator<String>.navigateToDetail(
    repository: Repository,
) = navigateTo(ListDetailPaneScaffoldRole.Detail, repository.slug)
