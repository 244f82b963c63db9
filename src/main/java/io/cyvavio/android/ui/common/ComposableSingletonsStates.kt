/*
 * Holds two shared composable lambdas: a "Try again" label for a row-scoped slot, and content that
 * draws nothing.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStates {
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Try again")
  }

  // Content that draws nothing.
  internal val emptyContent: @Composable () -> Unit = {}
}
