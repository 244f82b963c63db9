/*
 * Builds the frame from a Material 3 Scaffold and TopAppBar, so callers pass only strings,
 * callbacks and slots. The scaffold's padding is applied to a full-size box, so content starts
 * below the bar.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * Every screen's frame: a top bar with [title] and an optional [subtitle] under it, a back
 * arrow when [onBack] is given, the [actions], and a host for [snackbar] messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScreen(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    snackbar: SnackbarHostState? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsAppScreen.emptyActions,
    content: @Composable () -> Unit,
) {
    // With no snackbar state the host slot stays empty, so only screens that pass one can show
    // messages.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // A long title stays on one line and ends in an ellipsis rather than
                        // wrapping in the bar.
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A null subtitle adds no second line, but an empty string still adds an
                        // empty one.
                        if (subtitle != null) {
                            // Smaller and in the variant colour, so it reads as secondary to the
                            // title.
                            Text(
                                subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack, content = ComposableSingletonsAppScreen.backIcon)
                },
                actions = actions,
            )
        },
        snackbarHost = { snackbar?.let { SnackbarHost(it) } },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) { content() }
    }
}
