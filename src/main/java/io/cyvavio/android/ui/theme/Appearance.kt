/*
 * Holds the wallpaper-colours flag in one lazily created flow, loaded from a private preferences
 * file on first read and defaulting to false. Setting it saves to preferences, then updates that
 * same flow so Compose collectors recompose.
 */
package io.cyvavio.android.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The handful of appearance preferences that live below the theme itself —
 * currently just wallpaper colours.
 */
object Appearance {

    private const val PREFS = "appearance"
    private const val WALLPAPER = "wallpaper_colours"

    /**
     * Null until first read; afterwards shared by every caller and never reloaded from disk.
     */
    private var state: MutableStateFlow<Boolean>? = null

    fun wallpaperColours(context: Context): StateFlow<Boolean> {
        val current = state
            ?: MutableStateFlow(prefs(context).getBoolean(WALLPAPER, false)).also { state = it }
        return current.asStateFlow()
    }

    /** Stores the wallpaper-colours choice and pushes it to observers. */
    fun setWallpaperColours(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(WALLPAPER, on).apply()
        // Creates the flow if nothing has read it yet, so the next line always updates it.
        wallpaperColours(context)
        state?.let { it.value = on }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

@Composable
fun rememberWallpaperColours(): Boolean {
    val context = LocalContext.current
    return Appearance.wallpaperColours(context).collectAsState().value
}
