/*
 * Checks how avatars are loaded and drawn. The hub's answer for each name is parsed by content
 * type into a picture or an identicon, and a name with neither falls back to its initial. The UI
 * test waits on the Avatars cache, filled as the avatars load, before checking the drawn nodes.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import io.cyvavio.android.api.Avatar
import io.cyvavio.android.api.HubClient
import io.cyvavio.android.api.hubHttpClient
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AvatarImageTest {
    @Test
    fun showsTheHubsPictureOrIdenticonElseTheInitial() = runComposeUiTest {
        val hub = startHub()
        val api = HubClient(hub.url, "", hubHttpClient()) // avatars are fetched without credentials
        val names = listOf("ada", "grace", "nobody")
        show { Row { for (name in names) AvatarImage(rememberAvatar(api, name), name, size = 96.dp) } }
        // Waits only for the two names the hub has images for; the third is drawn as its initial
        // instead.
        idleUntil { Avatars.cached("ada") != null && Avatars.cached("grace") != null }
        assertTrue(Avatars.cached("ada") is Avatar.Picture)
        assertTrue(Avatars.cached("grace") is Avatar.Identicon)
        // The unknown name is shown as its capital initial.
        onText("N").assertIsDisplayed()
        for (name in names) onNodeWithContentDescription("$name's avatar").assertIsDisplayed()
        shot("common/avatars")
        hub.stop()
    }

    @Test
    fun parsesIdenticonsAndPicturesByContentType() {
        // A minimal identicon: the fill's hue becomes the float, and each rect's x and y become a
        // cell, giving 212 with cells (0,6) and (3,2).
        val svg = """<svg><g fill="hsl(212,65%,45%)"><rect x="0" y="6" width="1"/><rect x="3" y="2" width="1"/></g></svg>"""
        assertEquals(Avatar.Identicon(212f, listOf(0 to 6, 3 to 2)), Avatar.parse("image/svg+xml; charset=utf-8", svg.encodeToByteArray()))
        // The content type is matched without regard to case: an upper-case PNG type still gives a
        // picture.
        assertTrue(Avatar.parse("IMAGE/PNG", byteArrayOf(1)) is Avatar.Picture)
        // A non-image type gives null, and so does a missing content type.
        assertNull(Avatar.parse("text/html", byteArrayOf(1)))
        assertNull(Avatar.parse(null, byteArrayOf(1)))
    }
}
