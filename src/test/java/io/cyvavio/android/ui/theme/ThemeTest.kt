/*
 * Checks the app theme in light and dark, then the switch to wallpaper colours and that this
 * choice survives a restart. One composition places both themes side by side and copies each
 * theme's colour scheme into schemes. Recomposition keeps that array current, so the later
 * assertions read the schemes in use after each change.
 */
package io.cyvavio.android.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.shot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun lightAndDarkThenWallpaperColoursKeptAcrossARestart() = runComposeUiTest {
        val context = RuntimeEnvironment.getApplication()
        // Index 0 holds the light scheme and index 1 the dark.
        val schemes = arrayOfNulls<ColorScheme>(2)
        setContent {
            CompositionLocalProvider(LocalContext provides context) {
                Row {
                    for (dark in listOf(false, true)) CyvaVioTheme(darkTheme = dark) {
                        schemes[if (dark) 1 else 0] = MaterialTheme.colorScheme
                        Box(Modifier.size(220.dp, 160.dp)) {
                            AppScreen("Flow", subtitle = if (dark) "dark" else "light") {
                                Panel { Text("CyvaVio", color = LocalStatusColors.current.ok) }
                            }
                        }
                    }
                }
            }
        }
        waitForIdle()
        assertEquals(lightColorScheme.primary, schemes[0]!!.primary)
        assertEquals(darkColorScheme.primary, schemes[1]!!.primary)
        shot("theme/theme-own")

        // true turns wallpaper colours on, which recomposes both themes.
        Appearance.setWallpaperColours(context, true)
        waitForIdle()
        // The wallpaper's (the device's) schemes, no longer CyvaVio's own.
        assertEquals(androidx.compose.material3.lightColorScheme().primary, schemes[0]!!.primary)
        shot("theme/theme-wallpaper")

        // A restart forgets what the process held; the choice comes back from the preferences.
        Appearance::class.java.getDeclaredField("state").apply { isAccessible = true }.set(Appearance, null)
        assertTrue(Appearance.wallpaperColours(context).value)
        // Turned back off so the stored choice does not stay on wallpaper colours.
        Appearance.setWallpaperColours(context, false)
    }
}
