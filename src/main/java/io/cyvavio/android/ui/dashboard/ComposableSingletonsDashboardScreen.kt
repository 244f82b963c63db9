/*
 * Holds the dashboard's fixed composable slot contents, three icons and one text label, as vals of
 * a single object, so each lambda is created once and the same instance is passed wherever it is
 * used.
 */
package io.cyvavio.android.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ViewKanban
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.cyvavio.android.ui.theme.LocalStatusColors

internal object ComposableSingletonsDashboardScreen {
    internal val projectsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ViewKanban, contentDescription = "Projects")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = "Search issues and proposals")
    }

    /**
     * The tint is read from LocalStatusColors at composition time, so it follows whichever status
     * colors the surrounding tree provides.
     */
    internal val openStatusIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.RadioButtonUnchecked,
            contentDescription = "Open",
            tint = LocalStatusColors.current.ok,
        )
    }

    internal val allRepositoriesLabel: @Composable RowScope.() -> Unit = {
        Text("All repositories")
    }
}
