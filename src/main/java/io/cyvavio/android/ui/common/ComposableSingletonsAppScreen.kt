/*
 * Keeps two composable lambdas as shared values, an empty action row and a back-arrow icon, so
 * callers reuse one instance.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppScreen {
  // Row content that draws nothing.
  internal val emptyActions: @Composable RowScope.() -> Unit = {}

  /**
   * Auto-mirrored, so the arrow flips in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back")
  }
}
