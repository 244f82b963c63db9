// Stand-in for Glance's text (androidx.glance.text, Google's Maven only), drawn with Compose UI's BasicText.
package androidx.glance.text

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.unit.ColorProvider
import androidx.glance.unit.resolve
import androidx.compose.ui.text.TextStyle as UiTextStyle
import androidx.compose.ui.text.font.FontWeight as UiFontWeight

class FontWeight private constructor(internal val ui: UiFontWeight) {
    companion object {
        val Normal = FontWeight(UiFontWeight.Normal)
        val Bold = FontWeight(UiFontWeight.Bold)
    }
}

/**
 * Only colour, size and weight are kept here. Glance's TextStyle also carries font style,
 * alignment, decoration and family.
 */
data class TextStyle(
    val color: ColorProvider? = null,
    val fontSize: TextUnit? = null,
    val fontWeight: FontWeight? = null,
)

@Composable
fun Text(text: String, modifier: GlanceModifier = GlanceModifier, style: TextStyle = TextStyle(), maxLines: Int = Int.MAX_VALUE) =
    BasicText(
        text,
        modifier.ui,
        UiTextStyle(
            color = style.color?.resolve() ?: androidx.compose.ui.graphics.Color.Black,
            fontSize = style.fontSize ?: TextUnit.Unspecified,
            fontWeight = style.fontWeight?.ui,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
