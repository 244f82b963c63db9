/*
 * Keeps a row-scoped Download label and an update icon as stored composable lambdas, so each is
 * built once and the same instance is reused.
 */
package io.cyvavio.android.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.cyvavio.android.ui.theme.Tones

object ComposableSingletonsAppUpdate {
    val downloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Download")
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val updateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.SystemUpdate,
            contentDescription = null,
            tint = Tones.info,
        )
    }
}
