/*
 * Checks how links become app routes. routeFor turns hub paths, relative or on the hub's host,
 * into routes and gives null for other hosts and for pages the app has no screen for.
 * WidgetTaps.route picks the screen for a widget tap, falling back to the dashboard.
 */
package io.cyvavio.android.ui.nav

import io.cyvavio.android.widget.WidgetTaps
import org.junit.Assert.assertEquals
import org.junit.Test

class LinksTest {
    private val hub = "https://hub.example"

    @Test
    fun hubLinksMapToTheAppsScreensAndOthersToNone() {
        assertEquals(IssueRoute("ada", "engine", 1), routeFor("/ada/engine/issue/1", hub))
        assertEquals(RunRoute("ada", "engine", 13), routeFor("https://hub.example/ada/engine/flow/13", hub))
        // The path is percent-decoded; the segment after file is the branch, and the rest is kept
        // as the file path, slashes and plus signs included.
        assertEquals(FileRoute("ada", "engine", "main", "c++/a b.kt"), routeFor("/ada/engine/file/main/c++/a%20b.kt", hub))
        assertEquals(BoardRoute("analytical", 1), routeFor("/projects/analytical/1", hub))
        assertEquals(OwnerRoute("analytical"), routeFor("/orgs/analytical", hub))
        // Another host, the hub's own pages, an owner's project list: not screens of the app.
        for (url in listOf("https://elsewhere.example/ada/engine", "/settings/tokens", "/projects/analytical", "/ada/engine/wiki")) {
            // The URL is the assertion message, so a failure names it.
            assertEquals(url, null, routeFor(url, hub))
        }
    }

    @Test
    fun widgetTapsOpenTheirScreenOrTheDashboard() {
        assertEquals(ProposalRoute("ada", "engine", 6), WidgetTaps.route("proposal", "ada/engine", 6))
        assertEquals(InboxRoute, WidgetTaps.route("inbox", "", 0))
        // An issue tap with no repository or number falls back to the dashboard; with nothing
        // given there is no route.
        assertEquals(DashboardRoute, WidgetTaps.route("issue", "", 0))
        assertEquals(null, WidgetTaps.route(null, null, 0))
    }
}
