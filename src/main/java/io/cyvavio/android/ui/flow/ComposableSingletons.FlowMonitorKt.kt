package io.cyvavio.android.ui.flow

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static Compose content hoisted out of FlowMonitor.kt.
 */
object `ComposableSingletons$FlowMonitorKt` {
  internal val `lambda$109616151`: @Composable LazyItemScope.() -> Unit =
      { Text(text = "", modifier = Modifier.height(8.dp)) }
}
