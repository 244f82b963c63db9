// Stand-in for Glance's layout (androidx.glance.layout, Google's Maven only): boxes, rows, columns and sizes,
// drawn with Compose UI's own.
package androidx.glance.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.then
import androidx.compose.foundation.layout.Box as UiBox
import androidx.compose.foundation.layout.Column as UiColumn
import androidx.compose.foundation.layout.ColumnScope as UiColumnScope
import androidx.compose.foundation.layout.Row as UiRow
import androidx.compose.foundation.layout.RowScope as UiRowScope
import androidx.compose.foundation.layout.Spacer as UiSpacer
import androidx.compose.foundation.layout.fillMaxSize as uiFillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth as uiFillMaxWidth
import androidx.compose.foundation.layout.height as uiHeight
import androidx.compose.foundation.layout.padding as uiPadding
import androidx.compose.foundation.layout.size as uiSize
import androidx.compose.foundation.layout.width as uiWidth
import androidx.compose.ui.Alignment as UiAlignment
import androidx.compose.ui.layout.ContentScale as UiContentScale

/**
 * Only four of Glance's alignments are here, and they are Compose UI's alignment values, not
 * Glance's Alignment types.
 */
object Alignment {
    val Top: UiAlignment.Vertical = UiAlignment.Top
    val CenterVertically: UiAlignment.Vertical = UiAlignment.CenterVertically
    val Start: UiAlignment.Horizontal = UiAlignment.Start
    val TopStart: UiAlignment = UiAlignment.TopStart
}

/** How an image fills its bounds. */
class ContentScale private constructor(internal val ui: UiContentScale) {
    companion object {
        val Fit = ContentScale(UiContentScale.Fit)
        val Crop = ContentScale(UiContentScale.Crop)
        val FillBounds = ContentScale(UiContentScale.FillBounds)
    }
}

class RowScope internal constructor(private val scope: UiRowScope) {
    /** Takes the row's room left over by the other children. */
    fun GlanceModifier.defaultWeight(): GlanceModifier = with(scope) { then(Modifier.weight(1f)) }
}

class ColumnScope internal constructor(private val scope: UiColumnScope) {
    /** Takes the column's room left over by the other children. */
    fun GlanceModifier.defaultWeight(): GlanceModifier = with(scope) { then(Modifier.weight(1f)) }
}

@Composable
fun Box(modifier: GlanceModifier = GlanceModifier, contentAlignment: UiAlignment = Alignment.TopStart, content: @Composable () -> Unit) =
    UiBox(modifier.ui, contentAlignment) { content() }

/**
 * Unlike Glance's Row, this one takes no horizontalAlignment: children are always packed at the
 * start.
 */
@Composable
fun Row(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: UiAlignment.Vertical = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) = UiRow(modifier.ui, Arrangement.Start, verticalAlignment) { RowScope(this).content() }

/**
 * Unlike Glance's Column, this one takes no verticalAlignment: children are always packed at the
 * top.
 */
@Composable
fun Column(
    modifier: GlanceModifier = GlanceModifier,
    horizontalAlignment: UiAlignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) = UiColumn(modifier.ui, Arrangement.Top, horizontalAlignment) { ColumnScope(this).content() }

@Composable
fun Spacer(modifier: GlanceModifier = GlanceModifier) = UiSpacer(modifier.ui)

fun GlanceModifier.fillMaxSize() = then(Modifier.uiFillMaxSize())
fun GlanceModifier.fillMaxWidth() = then(Modifier.uiFillMaxWidth())
fun GlanceModifier.height(height: Dp) = then(Modifier.uiHeight(height))
fun GlanceModifier.width(width: Dp) = then(Modifier.uiWidth(width))
fun GlanceModifier.size(size: Dp) = then(Modifier.uiSize(size))
fun GlanceModifier.size(width: Dp, height: Dp) = then(Modifier.uiSize(width, height))
fun GlanceModifier.padding(all: Dp) = then(Modifier.uiPadding(all))
fun GlanceModifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)) =
    then(Modifier.uiPadding(start, top, end, bottom))
fun GlanceModifier.padding(horizontal: Dp = Dp(0f), vertical: Dp = Dp(0f)) = then(Modifier.uiPadding(horizontal, vertical))
