package io.cyvavio.android.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The app's containing surface: an outlined card with the low container tone and a 1dp
 * outline-variant border.
 *
 * [content] runs in the card's [ColumnScope]; [colors] defaults to [panelColors].
 */
@Suppress("ComposableNaming")
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    colors: CardColors = panelColors(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The border always comes from panelBorder(); callers can change only the modifier and the
    // colors, so every panel keeps the same 1dp outline, and it stays opaque even when panelColors
    // is given an alpha below 1f.
    OutlinedCard(
        modifier = modifier,
        colors = colors,
        border = panelBorder(),
    ) {
        // Surfaces inside the panel draw transparent so the panel's own container color shows through.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(surface = Color.Transparent)) {
            // Anything in content that reads colorScheme.surface gets Transparent, so a child
            // needing an opaque background must pass its own color.
            content()
        }
    }
}

/** The panel container color; [alpha] < 1f gives a translucent container. */
@Suppress("ComposableNaming")
@Composable
fun panelColors(alpha: Float = 1f): CardColors =
    CardDefaults.outlinedCardColors(
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = alpha),
    )

/** The panel's border: a single 1dp outline-variant stroke. */
@Suppress("ComposableNaming")
@Composable
fun panelBorder(): BorderStroke =
    BorderStroke(
        width = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
