/*
 * Exercises repository creation through the new-repository view model and screen, watching its
 * making state move through Failed, Drafting and Done. The first test reuses one model for a
 * refused name and then for a name with a starter description. It then builds a fresh model to
 * create under the other owner. The second test calls create directly with keys of narrower scopes
 * to check both failure messages.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.Visibility
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.show
import io.cyvavio.android.shot
import io.cyvavio.android.startHub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class NewRepositoryScreenTest {
    /**
     * The screenshot folder is made when each test instance starts its hub.
     */
    private val hub = startHub().also { java.io.File("/tmp/shots/repos").mkdirs() }
    private val api = hub.api("ada")

    @Test
    fun makesRepositoriesWithAndWithoutAStarterAndShowsARefusal() = runComposeUiTest {
        var opened: Repository? = null
        var vm = NewRepositoryViewModel(api, "ada", pollMs = 200)
        show { NewRepositoryScreen(vm, {}) { opened = it } }
        // Waits for the two owners and for the assistant list before typing, so the form is
        // complete.
        idleUntil { vm.owners.value.size == 2 && vm.assistants.value.isNotEmpty() }
        // This owner already has a repository named engine, so Create fails with a message naming
        // the clash.
        onText("Name").performTextInput("engine")
        onText("Create").performClick()
        idleUntil { vm.making.value is Making.Failed }
        onText("ada already has a repository named engine.").assertIsDisplayed()
        shot("repos/new-refused")

        // performTextInput appends to what the field holds, so the name now reads engine-loom.
        onText("Name").performTextInput("-loom")
        onText("What should Quill draft to start? (optional)").performTextInput("A loom for patterns. Weave cards.")
        onText("Create").performClick()
        // A non-empty starter description sends the model through Drafting before Done.
        idleUntil { vm.making.value is Making.Drafting }
        onText("Quill is drafting the starter of ada/engine-loom…").assertIsDisplayed()
        shot("repos/new-drafting")
        idleUntil { vm.making.value is Making.Done }
        onText("docs/plan.md").assertIsDisplayed()
        shot("repos/new-drafted")
        // The callback receives the made Repository, whose slug is owner/name.
        onText("Open repository").performClick()
        assertEquals("ada/engine-loom", opened!!.slug)

        vm = NewRepositoryViewModel(api, "ada", pollMs = 200)
        show { NewRepositoryScreen(vm, {}) { opened = it } }
        idleUntil { vm.owners.value.size == 2 }
        // Choosing the other owner empties the assistant list, and Create then reaches Done with
        // no drafting step.
        onText("analytical").performClick()
        idleUntil { vm.assistants.value.isEmpty() }
        onText("Name").performTextInput("cards")
        onText("Private").performClick()
        onText("Create").performClick()
        idleUntil { vm.making.value is Making.Done }
        onText("analytical/cards is ready.").assertIsDisplayed()
    }

    @Test
    fun aKeyWithoutAdminSaysHowToGetItAndAStarterThatCannotStartKeepsTheRepository() {
        // A read-only key cannot create; the failure tells the user to sign out and in again to
        // grant more.
        val reader = NewRepositoryViewModel(hub.api("ada", listOf("repo:read")), "ada")
        reader.create("ada", "loom", "", Visibility.Public, "")
        idleUntil { reader.making.value is Making.Failed }
        assertEquals(true, (reader.making.value as Making.Failed).message.contains("sign out and in again to allow it"))

        // With an admin key that lacks write scope, the repository is made but its starter is
        // refused. Failed carries the made repository along with the message.
        val admin = NewRepositoryViewModel(hub.api("ada", listOf("repo:admin")), "ada")
        idleUntil { admin.assistants.value.isNotEmpty() }
        admin.create("ada", "loom", "", Visibility.Public, "A loom.")
        idleUntil { admin.making.value is Making.Failed }
        val failed = admin.making.value as Making.Failed
        assertEquals("ada/loom", failed.repo?.slug)
        assertEquals("The repository was made, but its starter was not: Not allowed: Key lacks the repo:write scope", failed.message)
    }
}
