/*
 * Holds two composable lambdas as shared single instances: a Mark all read icon with its
 * accessibility description, and an empty slot that draws nothing.
 */
package io.cyvavio.android.ui.inbox

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInboxScreen {
    @JvmField
    val markAllReadIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DoneAll, contentDescription = "Mark all read")
    }

    @JvmField
    val emptyContent: @Composable () -> Unit = { }
}
