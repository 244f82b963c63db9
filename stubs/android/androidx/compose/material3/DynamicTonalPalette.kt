// Stand-in for Jetpack Compose Material3's dynamic (wallpaper) colour schemes, which are
// Android-only. The wallpaper's colours come from the device, which is not rebuilt here:
// these return Material's plain schemes.
package androidx.compose.material3

import android.content.Context

fun dynamicLightColorScheme(context: Context): ColorScheme = lightColorScheme()

fun dynamicDarkColorScheme(context: Context): ColorScheme = darkColorScheme()
