// Stand-in for glance-material3's ColorProviders (Google's Maven only): a widget theme from a light and a dark
// Material 3 scheme.
package androidx.glance.material3

import androidx.compose.material3.ColorScheme
import androidx.glance.color.ColorProvider
import androidx.glance.color.ColorProviders

/**
 * Only three roles, unlike glance-material3's full scheme.
 */
fun ColorProviders(light: ColorScheme, dark: ColorScheme) = ColorProviders(
    onSurface = ColorProvider(light.onSurface, dark.onSurface),
    onSurfaceVariant = ColorProvider(light.onSurfaceVariant, dark.onSurfaceVariant),
    surfaceVariant = ColorProvider(light.surfaceVariant, dark.surfaceVariant),
)
