package io.cyvavio.android.update

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.settle
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateCardTest {
    private val hub = startHub()
    private val client = hub.api()
    private var checks = 0
    private val counted = object : HubApi by client {
        override suspend fun releases(owner: String, name: String) = client.releases(owner, name).also { checks++ }
    }

    @Test
    fun offersTheNewerReleasesApkElseShowsTheInstalledVersion() = runComposeUiTest {
        val opened = mutableListOf<String>()
        var round by mutableIntStateOf(0)
        show {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler { override fun openUri(uri: String) { opened += uri } }) {
                key(round) { UpdateCard(counted, hub = APP_HUB) }
            }
        }
        // Installed 1.0.0; published: 1.1.0, a 1.2.0-rc1 prerelease and "nightly", each with an .apk.
        idleUntil { checks == 1 }
        onText("Version 1.1.0 is out").assertIsDisplayed()
        shot("3/update-found")
        onText("Download").performClick()
        assertEquals(listOf("${hub.url}/hubmaker/cyvavio-android/releases/download/1.1.0/cyvavio-1.1.0.apk"), opened)

        synchronized(hub.state) { hub.state.repos.first { it.repository.name == APP_REPO }.releases.removeIf { it.tag == "1.1.0" } }
        round++
        settle()
        idleUntil { checks == 2 }
        settle()
        onText("1.0.0").assertIsDisplayed()
        assertEquals(0, onAllNodesWithText("is out", substring = true).fetchSemanticsNodes().size)
        shot("3/update-none")
    }
}
