/*
 * Draws one lazy-list row per label, with a checkbox followed by the label's chip. The checkbox
 * state is read from and written to the chosen list of label names that the caller passes in, so
 * the selection lives outside this class.
 */
package io.cyvavio.android.ui.issues

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import io.cyvavio.android.api.Label

class LabelItemContent(
    private val items: List<Label>,
    private val chosen: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val label = items[index]
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Membership is tested by name, so labels that share a name share one checked state.
            val checked = label.name in chosen
            // Checking appends the name and unchecking removes it. Because chosen is snapshot
            // state, the change triggers recomposition, which recomputes checked.
            Checkbox(
                checked = checked,
                onCheckedChange = { on ->
                    if (on) chosen.add(label.name) else chosen.remove(label.name)
                }
            )
            LabelChip(label)
        }
    }
}
