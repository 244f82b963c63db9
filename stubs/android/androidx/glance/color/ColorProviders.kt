// Stand-in for Glance's colour providers (androidx.glance.color, Google's Maven only): a day/night colour and the
// theme's colours a widget reads.
package androidx.glance.color

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.glance.unit.night
import androidx.glance.unit.ColorProvider as Provider

fun ColorProvider(day: Color, night: Color): Provider = object : Provider {
    override fun getColor(context: Context) = if (night(context)) night else day
}

/** The theme's colours, each for day and night. */
class ColorProviders(val onSurface: Provider, val onSurfaceVariant: Provider, val surfaceVariant: Provider)
