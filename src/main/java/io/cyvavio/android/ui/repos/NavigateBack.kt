package io.cyvavio.android.ui.repos

import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

internal suspend fun ThreePaneScaffoldNavigator<String>.navigateBack() = navigateBack()
