/*
 * Draws the run at a list index as a card with horizontal padding; tapping it passes that run's
 * owner, name and number to onOpenRun.
 */
package io.cyvavio.android.ui.flow

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.cyvavio.android.api.UserFlowRun

private class RunItemContent(
  private val items: List<UserFlowRun>,
  private val now: Long,
  private val onOpenRun: (String, String, Long) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val run = items[index]
    RunCard(
      run,
      now,
      Modifier.padding(
        horizontal = 12.dp,
      ),
    ) { onOpenRun(run.owner, run.name, run.run.number) }
  }
}
