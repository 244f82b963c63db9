// Stand-in for Glance (androidx.glance, Google's Maven only), its core: a widget's modifiers, theme, images and
// composition locals. A device turns Glance content into RemoteViews for the launcher; here it is drawn with Compose
// UI so that a widget can be looked at. The widget's host provides LocalContext and LocalSize.
package androidx.glance

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.glance.color.ColorProviders
import androidx.glance.layout.ContentScale
import androidx.glance.unit.ColorProvider
import androidx.glance.unit.resolve
import androidx.compose.foundation.Image as UiImage
import androidx.compose.foundation.background as uiBackground
import androidx.compose.ui.graphics.ColorFilter as UiColorFilter

/** One placed instance of a widget. */
data class GlanceId(val id: Int)

/** A chain of modifiers, kept as the Compose modifier they draw with. */
open class GlanceModifier internal constructor(val ui: Modifier) {
    companion object : GlanceModifier(Modifier)
}

/** The [GlanceModifier] with [next] after this one's. */
fun GlanceModifier.then(next: Modifier): GlanceModifier = GlanceModifier(ui.then(next))

fun GlanceModifier.background(color: ColorProvider): GlanceModifier =
    then(Modifier.composed { uiBackground(color.resolve()) })

/** The Context the widget is drawn for. */
val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

/** The size the widget is drawn at. */
val LocalSize = staticCompositionLocalOf { DpSize.Zero }

private val LocalColors = staticCompositionLocalOf<ColorProviders> { error("no GlanceTheme") }

object GlanceTheme {
    val colors: ColorProviders
        @Composable get() = LocalColors.current
}

@Composable
fun GlanceTheme(colors: ColorProviders, content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalColors provides colors, content = content)

/** An image: a bitmap, or a drawable resource of the app. */
class ImageProvider private constructor(internal val bitmap: Bitmap?, internal val resId: Int) {
    internal fun bitmap(context: Context): Bitmap = bitmap ?: context.getDrawable(resId)!!.let { d ->
        val density = context.resources.displayMetrics.density
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: (24 * density).toInt()
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: (24 * density).toInt()
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { d.setBounds(0, 0, w, h); d.draw(Canvas(it)) }
    }

    companion object {
        internal fun of(bitmap: Bitmap?, resId: Int) = ImageProvider(bitmap, resId)
    }
}

fun ImageProvider(bitmap: Bitmap): ImageProvider = ImageProvider.of(bitmap, 0)

fun ImageProvider(resId: Int): ImageProvider = ImageProvider.of(null, resId)

/** A tint over an image. */
class ColorFilter private constructor(internal val color: ColorProvider) {
    companion object {
        fun tint(colorProvider: ColorProvider) = ColorFilter(colorProvider)
    }
}

@Composable
fun Image(
    provider: ImageProvider,
    contentDescription: String?,
    modifier: GlanceModifier = GlanceModifier,
    contentScale: ContentScale = ContentScale.Fit,
    colorFilter: ColorFilter? = null,
) = UiImage(
    bitmap = provider.bitmap(LocalContext.current).asImageBitmap(),
    contentDescription = contentDescription,
    modifier = modifier.ui,
    contentScale = contentScale.ui,
    colorFilter = colorFilter?.let { UiColorFilter.tint(it.color.resolve()) },
)
