/*
 * Checks that a screen built from AppScreen and LoadContent shows a spinner while a page loads, a
 * failure with a Try again button when the hub can't be reached, and the page once the hub is
 * back. ReleasesModel starts loading as soon as it is built, so the test first parks a bare socket
 * on the hub's old port to hold that request open. Closing the socket makes the load fail. A
 * second hub on the same port, with the same token, then serves the retry. The back button's click
 * count is checked last.
 */
package io.cyvavio.android.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hub.Grant
import hub.Hub
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.HubClient
import io.cyvavio.android.api.Release
import io.cyvavio.android.api.hubHttpClient
import io.cyvavio.android.idleUntil
import io.cyvavio.android.onText
import io.cyvavio.android.shot
import io.cyvavio.android.show
import io.cyvavio.android.startHub
import java.io.File
import java.net.ServerSocket
import java.net.URI
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A screen's view model as the app's are written: its page loaded through [load]. */
private class ReleasesModel(private val api: HubApi) : ViewModel() {
    /**
     * Starts in Loading, so the spinner is what shows before any answer arrives.
     */
    private val _state = MutableStateFlow<Load<List<Release>>>(Load.Loading)
    val state = _state.asStateFlow()
    /**
     * The job of the load in flight; refresh hands it to load and keeps the job load returns in
     * its place.
     */
    private var job: Job? = null

    /**
     * Loading begins in the constructor, which is why the test silences the port before building
     * the model.
     */
    init { refresh() }

    fun refresh() { job = load(_state, job) { api.releases("hubmaker", "cyvavio-android") } }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppScreenTest {
    @Test
    fun framesALoadThatFailsWhileTheHubIsDownAndLoadsAgainOnTryAgain() = runComposeUiTest {
        // A hub is started only to learn its URL and port and to mint a token, then stopped so the
        // port is free for the silent socket.
        val hub = startHub()
        val token = hub.grant("ada", emptyList())
        val port = URI(hub.url).port
        hub.stop()
        // The hub's port takes the call and answers nothing until it goes away.
        val silent = ServerSocket(port)
        // The client targets the stopped hub's URL, now held by the silent socket; its token is
        // honoured again by the hub brought back later.
        val vm = ReleasesModel(HubClient(hub.url, token, hubHttpClient()))
        // Counts back presses; exactly one is expected at the end.
        var backs = 0
        show {
            val state by vm.state.collectAsStateWithLifecycle()
            AppScreen(
                title = "Releases",
                subtitle = "hubmaker/cyvavio-android",
                onBack = { backs++ },
                actions = { IconButton(onClick = vm::refresh) { Icon(Icons.Outlined.Refresh, "Refresh") } },
            ) {
                // The state picks what is drawn: the spinner, the failure with Try again calling
                // refresh, or one row per release.
                LoadContent(state, onRetry = vm::refresh) { releases ->
                    Column { releases.forEach { Text("${it.tag} · published ${relativeTime(it.createdMs)}") } }
                }
            }
        }
        // An indeterminate progress bar is how the Loading state is recognised.
        onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertIsDisplayed()
        shot("common/frame-loading")
        // Closing the socket ends the held call, so the load settles in Failed.
        silent.close()
        idleUntil { vm.state.value is Load.Failed }
        onText("Can't reach the hub. Check your connection and try again.").assertIsDisplayed()
        shot("common/frame-failed")

        // The hub is back where it was.
        val back = Hub(File("stubs/hub/seed.json").readText(), port).apply { tokens[token] = Grant("ada", emptyList()) }
        // The finally stops the revived hub even when an assertion fails.
        try {
            onText("Try again").performClick()
            idleUntil { vm.state.value is Load.Ready }
            // Matched as a substring because the published time is relative and depends on the
            // clock.
            onText("1.1.0 · published", substring = true).assertIsDisplayed()
            shot("common/frame-ready")
            onNodeWithContentDescription("Back").performClick()
            assertEquals(1, backs)
        } finally {
            back.stop()
        }
    }
}
