package io.cyvavio.android.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** The app's drawn line icons. */
enum class Glyph { Copy }

/** Draws [glyph] as strokes in [tint]; [contentDescription] is read out. */
@Composable
fun LineIcon(glyph: Glyph, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    val described = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription }
    Canvas(described) {
        val line = Stroke(width = size.minDimension / 12)
        val corner = CornerRadius(size.minDimension / 8)
        when (glyph) {
            // Two overlapping sheets: the one behind, up left, and the copy in front.
            Glyph.Copy -> {
                val sheet = Size(size.width * 0.6f, size.height * 0.6f)
                drawRoundRect(tint, Offset(size.width * 0.08f, size.height * 0.08f), sheet, corner, line)
                drawRoundRect(tint, Offset(size.width * 0.32f, size.height * 0.32f), sheet, corner, line)
            }
        }
    }
}
