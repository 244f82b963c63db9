/*
 * Turns a Load value into one of three views: a centred spinner, a centred error with an optional
 * retry button, or the caller's content. LoadContent picks the view from the state and hands the
 * first two cases to LoadingState and ErrorState. ErrorState and EmptyState share the private
 * Centred layout, so both have the same padding, centring and spacing.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shows [state]: a spinner while loading, the message and "Try again" ([onRetry]) on failure,
 * else [content], with a thin bar on top while it refreshes.
 */
@Composable
fun <T> LoadContent(
    state: Load<T>,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // Loading is compared by equality, with no type check, so it is a single value; Failed and
    // Ready are matched by type because they carry a message or a value.
    when (state) {
        Load.Loading -> LoadingState(modifier)
        is Load.Failed -> ErrorState(state.message, onRetry, modifier)
        is Load.Ready -> Box(modifier.fillMaxSize()) {
            // The content stays on screen during a refresh instead of being swapped for the
            // spinner, so a reload does not blank out a list the person is reading.
            content(state.value)
            // Because it comes after the content in the Box, the bar draws on top of it, pinned to
            // the top edge.
            if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
        }
    }
}

/** A spinner in the middle of the space. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // fillMaxSize lets the spinner sit in the middle of whatever space the caller gives, not at
    // its top-left corner.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** What went wrong, with a "Try again" button when [onRetry] is given. */
@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    Centred(modifier) {
        // The icon has no content description because it only decorates; the message text beside
        // it is what screen readers read.
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.error)
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        // With the default null for onRetry, the error shows with no button, for errors the person
        // cannot retry.
        if (onRetry != null) FilledTonalButton(onClick = onRetry, content = ComposableSingletonsStates.retryLabel)
    }
}

/** An empty list: an icon, a title, a sentence on what would show here, and an optional [action]. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    description: String? = null,
    action: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Centred(modifier) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // A null description leaves out the sentence entirely, so the title moves up to sit next
        // to the action.
        if (description != null) {
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        (action ?: ComposableSingletonsStates.emptyContent)()
    }
}

/**
 * The 24dp padding keeps long centred text off the screen edges, and spacedBy puts 12dp between
 * the icon, texts and button without spacers.
 */
@Composable
private fun Centred(modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}
