/*
 * Checks the animated sky backdrop on a fixed 360 by 160 dp surface with the Compose clock under
 * manual control: the scene changes between frames while it runs, a press over the first
 * repository's star shows that repository's name, and left alone long enough, consecutive frames
 * become identical. Each shot() writes a PNG and returns the raw pixel buffer the assertions
 * compare.
 */
package io.cyvavio.android.ui.backdrop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.ui.theme.CyvaVioTheme
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BackdropTest {
    @Test fun skyMovesAnswersATouchAndSettles() = runComposeUiTest {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        val repos = listOf("ada/sky", "ada/sea", "ada/moon")
        // The third value of each row is a time set relative to now, from twenty days back up to
        // now, so the scene does not depend on the day the test runs.
        val rows = listOf(listOf(0L, 0L, now - day, 5L), listOf(0L, 1L, now - 3 * day, 2L), listOf(1L, 2L, now, 1L),
            listOf(1L, 3L, now - 9 * day, 8L), listOf(2L, 4L, now - day, 1L), listOf(2L, 1L, now - 20 * day, 3L))
        val sky = UserSky(now, repos, rows)
        // With autoAdvance off, frames move only when advanceTimeBy is called, so each shot's
        // moment is fixed.
        mainClock.autoAdvance = false
        setContent {
            CompositionLocalProvider(LocalContext provides RuntimeEnvironment.getApplication()) {
                CyvaVioTheme(darkTheme = true, dynamicColor = false) {
                    Surface(Modifier.size(360.dp, 160.dp)) {
                        // make receives a still flag; the same scene built with it set to true is
                        // used below to find where a star rests.
                        Backdrop(key = sky, make = { still -> skyScene(sky, still) }, Modifier.fillMaxSize()) {
                            Text("Your sky", Modifier.padding(12.dp))
                        }
                    }
                }
            }
        }
        File("/tmp/shots/backdrop").mkdirs()
        fun shot(name: String) = onRoot().captureToImage().also {
            ImageIO.write(it.toAwtImage(), "png", File("/tmp/shots/backdrop/$name.png"))
        }.toPixelMap().buffer

        mainClock.advanceTimeBy(2_000)
        val early = shot("moving")
        mainClock.advanceTimeBy(300)
        // Two frames 300 ms apart must differ while the sky is in motion.
        assertFalse("the sky moves", early.contentEquals(shot("moving-later")))

        // Where the first repository's star rests, from the same scene held still.
        val (x, y) = skyScene(sky, true).use { it.resize(360f, 160f); Frame.of(it.frame()).marks.let { m -> m[0] to m[1] } }
        // The star's position is in dp while touch input takes pixels, so both coordinates are
        // scaled by density.
        onRoot().performTouchInput { down(Offset(x * density, y * density)) }
        // The press is held half a second so the repository's name has time to appear before it is
        // looked for.
        mainClock.advanceTimeBy(500)
        onNodeWithText("ada/sky").assertExists()
        shot("touched")
        onRoot().performTouchInput { up() }

        // Thirty seconds untouched gives the sky time to come to rest, after which one more second
        // changes no pixel.
        mainClock.advanceTimeBy(30_000)
        val settled = shot("settled")
        mainClock.advanceTimeBy(1_000)
        assertTrue("left alone, the sky settles", settled.contentEquals(shot("settled-later")))
    }
}
