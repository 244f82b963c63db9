/*
 * Builds the app's Material 3 colour scheme and status palette and installs both around composable
 * content. CyvaVioTheme picks one of four schemes: the wallpaper-derived dark scheme passed
 * through lifted, the wallpaper-derived light scheme, or one of the fixed dark and light schemes
 * defined here. It picks the status colours from darkTheme alone. It then provides the status
 * colours through LocalStatusColors and the colour scheme through MaterialTheme.
 */
package io.cyvavio.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed dark scheme, used when wallpaper colours are off; the container rungs step through
 * separate panel colours from lowest to highest.
 */
val darkColorScheme: ColorScheme = darkColorScheme(
    primary = darkAccent,
    onPrimary = darkBackground,
    primaryContainer = darkBand,
    onPrimaryContainer = Color.White,
    secondary = darkAccent2,
    onSecondary = Color.White,
    secondaryContainer = darkSelected,
    onSecondaryContainer = darkInk,
    tertiary = darkWarn,
    background = darkBackground,
    onBackground = darkInk,
    surface = darkBackground,
    onSurface = darkInk,
    surfaceVariant = darkSurfaceSoft,
    onSurfaceVariant = darkMute,
    error = darkBad,
    outline = darkMute,
    outlineVariant = darkEdge,
    surfaceContainerLowest = darkBackground,
    surfaceContainerLow = darkPanel,
    surfaceContainer = darkPanelMid,
    surfaceContainerHigh = darkPanelHigh,
    surfaceContainerHighest = darkPanelHighest,
)

/**
 * Here the three lowest container rungs share one colour and the two highest share another, so
 * adjacent levels can look alike.
 */
val lightColorScheme: ColorScheme = lightColorScheme(
    primary = lightAccent,
    onPrimary = Color.White,
    primaryContainer = lightBand,
    onPrimaryContainer = Color.White,
    secondary = lightAccent2,
    onSecondary = Color.White,
    secondaryContainer = lightSelected,
    onSecondaryContainer = lightInk,
    tertiary = lightWarn,
    background = lightBackground,
    onBackground = lightInk,
    surface = lightBackground,
    onSurface = lightInk,
    surfaceVariant = lightSurfaceSoft,
    onSurfaceVariant = lightMute,
    error = lightBad,
    outline = lightMute,
    outlineVariant = lightLine,
    surfaceContainerLowest = lightSurface,
    surfaceContainerLow = lightSurface,
    surfaceContainer = lightSurface,
    surfaceContainerHigh = lightSurfaceSoft,
    surfaceContainerHighest = lightSurfaceSoft,
)

/**
 * As a static local, changing the provided value recomposes the whole provided subtree rather than
 * only its readers.
 */
val LocalStatusColors = staticCompositionLocalOf {
    // Default used outside CyvaVioTheme: the light variant.
    StatusColors(ok = lightOk, bad = lightBad, warn = lightWarn)
}

/**
 * Returns [scheme] with its surface-container rungs and outline variant raised from the
 * background toward the on-surface colour.
 */
fun lifted(scheme: ColorScheme): ColorScheme {
    // A fraction of 0 gives the background and 1 gives onSurface; for example, 0.06 lands 6% of
    // the way between them.
    fun floated(toward: Float) = lerp(scheme.background, scheme.onSurface, toward)
    // The rungs rise from 0.06 to 0.15 in steps of 0.03, so each higher container sits further
    // from the background. The outline variant, at 0.26, sits above all of them.
    return scheme.copy(
        surfaceContainerLow = floated(0.06f),
        surfaceContainer = floated(0.09f),
        surfaceContainerHigh = floated(0.12f),
        surfaceContainerHighest = floated(0.15f),
        outlineVariant = floated(0.26f),
    )
}

@Composable
fun CyvaVioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // see [rememberWallpaperColours]
    dynamicColor: Boolean = rememberWallpaperColours(),
    content: @Composable () -> Unit,
) {
    // dynamicColor is tested first, so darkTheme only chooses between the fixed schemes when
    // dynamicColor is false.
    val colorScheme = when {
        dynamicColor -> {
            val context = LocalContext.current
            // Only the dynamic dark scheme is lifted; the dynamic light scheme is used as the
            // platform returns it.
            if (darkTheme) lifted(dynamicDarkColorScheme(context)) else dynamicLightColorScheme(context)
        }
        darkTheme -> darkColorScheme
        else -> lightColorScheme
    }

    // The status palette has no slot in the Material scheme, so it is provided separately,
    // picked for the active luminance.
    val statusColors = if (darkTheme) {
        // Status colours depend only on darkTheme, so they stay fixed even when wallpaper colours
        // drive the rest of the scheme.
        StatusColors(ok = darkOk, bad = darkBad, warn = darkWarn)
    } else {
        StatusColors(ok = lightOk, bad = lightBad, warn = lightWarn)
    }

    CompositionLocalProvider(LocalStatusColors provides statusColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content,
        )
    }
}
