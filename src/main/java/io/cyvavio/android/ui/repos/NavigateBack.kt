/*
 * Calls the navigator's member navigateBack. Kotlin prefers a member over this same-named
 * extension, so the call does not recurse.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal suspend fun ThreePaneScaffoldNavigator<String>.navigateBack() = navigateBack()
