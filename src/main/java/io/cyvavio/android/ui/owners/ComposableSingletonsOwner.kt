/*
 * Holds shared composable lambdas for the owner screens: a projects section header for lazy lists,
 * and tinted icons for projects and for non-public items.
 */
package io.cyvavio.android.ui.owners

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.ViewKanban
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import io.cyvavio.android.ui.theme.Tones

object ComposableSingletonsOwner {
  /** Section header shown above an owner's projects list. */
  internal val projectsHeader: @Composable LazyItemScope.() -> Unit = {
    Section("Projects")
  }

  /**
   * Decorative icon, so contentDescription is null and screen readers skip it.
   */
  internal val projectIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ViewKanban,
        contentDescription = null, tint = Tones.project)
  }

  /**
   * Unlike the project icon, this one has a content description, so screen readers announce it.
   */
  internal val lockIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Lock, contentDescription = "Not public",
        tint = Tones.restricted)
  }
}
