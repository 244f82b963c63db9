@file:JvmName("AppearanceKt")

package io.cyvavio.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberWallpaperColours(): Boolean {
    val context = LocalContext.current
    return Appearance.wallpaperColours(context).collectAsState().value
}
