/*
 * Checks the release list and the hub search screen against a hub started for the test. The
 * release test swaps the URI handler for one that records every opened link, so tapping an asset
 * can be checked without leaving the app. The search test captures the hit passed to the screen's
 * callback. Between queries it waits on the view model's Load state.
 */
package io.cyvavio.android.ui.releases

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.api.SearchHit
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.settle
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.common.Load
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReleasesSearchTest {
    private val hub = startHub()
    private val api = hub.api()

    @Test
    fun listsReleasesWithNotesAndAssets() = runComposeUiTest {
        val opened = mutableListOf<String>()
        val vm = ReleasesViewModel(api, "ada", "engine")
        show {
            // Replaces LocalUriHandler for this subtree only; each openUri call appends to opened
            // instead of starting an activity.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) { ReleaseList(vm) }
        }
        // settle runs inside the wait so the list can load; the test goes on once the release
        // notes text appears.
        idleUntil { settle(); onAllNodesWithText("First release").fetchSemanticsNodes().isNotEmpty() }
        onText("Engine 1.0").assertIsDisplayed()
        onText("Latest").assertIsDisplayed()
        onText("20.0 KB · 12 downloads").assertIsDisplayed()
        shot("releases/releases")
        onText("engine-1.0.zip").performClick()
        // The download link is built from the hub URL, owner, repository, tag and file name.
        assertEquals(listOf("${hub.url}/ada/engine/releases/download/v1.0/engine-1.0.zip"), opened)
    }

    @Test
    fun searchListsHitsOpensOneAndSaysWhenNothingMatches() = runComposeUiTest {
        var hit: SearchHit? = null
        val vm = SearchViewModel(api)
        show { SearchScreen(vm) { hit = it } }
        onText("Search the hub").assertIsDisplayed()
        val field = onNode(hasSetTextAction())
        // Submitting with the field empty leaves the start prompt showing.
        field.performImeAction() // nothing to search for yet
        onText("Search the hub").assertIsDisplayed()
        field.performTextReplacement("gear overflows")
        field.performImeAction()
        // Ready means the results came back; an issue hit is labelled with its repository and
        // number.
        idleUntil { vm.state.value is Load.Ready }
        onText("ada/engine #1").assertIsDisplayed()
        shot("releases/search")
        onText("Gear ratio overflows").performClick()
        assertEquals(SearchHit("issue", "ada/engine", 1, "Gear ratio overflows", "Cranking 1000 times overflows the gear sum."), hit)
        field.performTextReplacement("mill")
        field.performImeAction()
        // The state is still Ready from the previous query, so a plain Ready check would pass at
        // once. Waiting for a proposal hit proves the new results arrived.
        idleUntil { (vm.state.value as? Load.Ready)?.value?.any { it.kind == "proposal" } == true }
        onText("Add the mill").assertIsDisplayed()
        field.performTextReplacement("nothing like this")
        field.performImeAction()
        // An empty Ready list, not an error, brings up the no-match message.
        idleUntil { (vm.state.value as? Load.Ready)?.value?.isEmpty() == true }
        onText("Nothing matches").assertIsDisplayed()
        shot("releases/search-empty")
    }
}
