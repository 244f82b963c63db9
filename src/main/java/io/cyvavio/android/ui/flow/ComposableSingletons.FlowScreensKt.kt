package io.cyvavio.android.ui.flow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static Compose content hoisted out of FlowScreens.kt.
 */
object `ComposableSingletons$FlowScreensKt` {
  internal val `lambda$_1450205373`: @Composable RowScope.() -> Unit =
      { Text(text = "Approve") }

  internal val `lambda$_1271611963`: @Composable RowScope.() -> Unit =
      { Text(text = "Reject") }

  internal val `lambda$_1169894812`: @Composable LazyItemScope.() -> Unit =
      { Text(text = "…", modifier = Modifier.fillMaxWidth().padding(8.dp)) }

  internal val `lambda$44125305`: @Composable () -> Unit =
      { Text(text = "Why it is urgent") }

  internal val `lambda$_606998065`: @Composable () -> Unit =
      { Icon(imageVector = Icons.Outlined.Bolt, contentDescription = "Expedite the run") }

  internal val `lambda$_2006248408`: @Composable () -> Unit =
      { Text(text = "Expedite") }

  internal val `lambda$552162854`: @Composable () -> Unit =
      { Icon(imageVector = Icons.Outlined.Replay, contentDescription = "Run it again") }

  internal val `lambda$_688672927`: @Composable RowScope.() -> Unit =
      { Text(text = "Expedite") }

  internal val `lambda$1908588984`: @Composable () -> Unit =
      { Icon(imageVector = Icons.Outlined.Block, contentDescription = "Cancel the run") }

  internal val `lambda$1240259299`: @Composable RowScope.() -> Unit =
      { Text(text = "Cancel") }
}
