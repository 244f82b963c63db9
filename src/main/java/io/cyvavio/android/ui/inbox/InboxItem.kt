/*
 * Draws the notification at index i as a row followed by a divider; an index outside items throws.
 */
package io.cyvavio.android.ui.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.cyvavio.android.api.Notification

@Composable private fun LazyItemScope.InboxItem(items: List<Notification>, i: Int, vm: InboxViewModel, onOpen: (String) -> Unit) {
        val n = items[i]
        // Keyed on vm, the notification and onOpen, so the click handler is rebuilt only when one
        // of them changes.
        val onClick = remember(vm, n, onOpen) { MarkReadAndOpen(vm, n, onOpen) }
        NotificationRow(n, onClick)
        HorizontalDivider()
    }
