/*
 * Checks projects and boards against a seeded test hub: the person's project list opening a
 * project, a board where a long press offers moves between columns, and a move the key may not
 * make. Each test waits for the model to reach Ready before touching the screen. A move is
 * confirmed by the column sizes in the model's state and by the headers, which read as a column
 * name and a card count.
 */
package io.cyvavio.android.ui.projects

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import io.cyvavio.android.api
import io.cyvavio.android.api.ProjectCard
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
class ProjectsScreenTest {
    private val hub = startHub().also { java.io.File("/tmp/shots/projects").mkdirs() }

    @Test
    fun listsBoardsMovesACardAndOpensOne() = runComposeUiTest {
        val projects = ProjectsViewModel(hub.api("ada"), "ada")
        var opened: Any? = null
        show { ProjectsScreen(projects) { opened = it } }
        idleUntil { projects.state.value is Load.Ready }
        onText("analytical · #1").assertIsDisplayed()
        shot("projects/projects")
        onText("Roadmap").performClick()
        // The list's callback receives the Project itself.
        assertEquals(1L, (opened as io.cyvavio.android.api.Project).number)

        val board = BoardViewModel(hub.api("ada"), "analytical", 1)
        show { BoardScreen(board, canWrite = true, onBack = {}, onOpenCard = { opened = it }) }
        idleUntil { board.state.value is Load.Ready }
        onText("Todo 2").assertIsDisplayed()
        // A long press opens the card's move choices.
        onText("Document the mill").performTouchInput { longClick() }
        onText("Move to Doing").performClick()
        idleUntil { board.state.value.valueOrNull?.columns?.get(1)?.cards?.size == 2 }
        onText("Todo 1").assertIsDisplayed()
        onText("Doing 2").performClick()
        onText("Document the mill").performClick()
        // The opened card carries the repository and issue number it refers to.
        assertEquals("ada/engine#2", (opened as ProjectCard).reference)
        shot("projects/board")
    }

    @Test
    fun aRefusedMoveSaysWhyAndLeavesTheBoard() = runComposeUiTest {
        // A read-only key, so the hub refuses the move.
        val board = BoardViewModel(hub.api("ada", scopes = listOf("repo:read")), "analytical", 1)
        show { BoardScreen(board, canWrite = true, onBack = {}, onOpenCard = {}) }
        idleUntil { board.state.value is Load.Ready }
        onText("Plan the printer").performTouchInput { longClick() }
        onText("Move to Done").performClick()
        idleUntil { board.error.value != null }
        onText("Not allowed: Key lacks the repo:write scope").assertIsDisplayed()
        onText("Todo 2").assertIsDisplayed()
    }
}
