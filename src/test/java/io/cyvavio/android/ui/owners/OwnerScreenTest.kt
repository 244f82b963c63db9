/*
 * Checks the owner screen against a seeded test hub, as seen by grace: an organisation with its
 * members, projects and repositories, moving from a member to that person's page, and the message
 * for a name that exists nowhere. The name shown is Compose state, and one model per name is kept
 * in a map. Tapping a member therefore recomposes with a new model, while the old one stays
 * available for the assertions.
 */
package io.cyvavio.android.ui.owners

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.show
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import io.cyvavio.android.ui.common.Load
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OwnerScreenTest {
    private val hub = startHub().also { java.io.File("/tmp/shots/owners").mkdirs() }
    private val api = hub.api("grace")

    @Test
    fun showsAnOrganisationWithMembersAndAPersonWithRepositories() = runComposeUiTest {
        val opened = mutableListOf<String>()
        var name by mutableStateOf("analytical")
        val models = mutableMapOf<String, OwnerViewModel>()
        show {
            // getOrPut keeps one model per name, so recomposition doesn't start a new load.
            val model = models.getOrPut(name) { OwnerViewModel(api, name) }
            // The callbacks record an opened repository's slug and an opened project's URL, in the
            // order they are tapped.
            OwnerScreen(model, api, {}, { name = it }, { opened += it.slug }, { opened += it.url })
        }
        idleUntil { models.getValue("analytical").state.value is Load.Ready }
        onText("Analytical Engines").assertIsDisplayed()
        onText("organisation · 2 members").assertIsDisplayed()
        onText("Roadmap").performClick()
        onText("analytical/notes").performClick()
        shot("owners/owner-org")
        onText("ada").performClick()
        // Lets the name change recompose first; the new model exists only after that.
        waitForIdle()
        idleUntil { models["ada"]?.state?.value is Load.Ready }
        onText("Ada Lovelace").assertIsDisplayed()
        onText("ada/engine").performClick()
        assertEquals(listOf("${hub.url}/projects/analytical/1", "analytical/notes", "ada/engine"), opened)
        shot("owners/owner-person")
    }

    @Test
    fun aNameThatIsNoOneSaysSo() = runComposeUiTest {
        val model = OwnerViewModel(api, "nobody")
        show { OwnerScreen(model, api, {}, {}, {}, {}) }
        idleUntil { model.state.value is Load.Failed }
        // The failure text names the organisation, so a substring match is enough.
        onText("organisation nobody", substring = true).assertIsDisplayed()
    }
}
