package io.cyvavio.android.api

import io.cyvavio.android.startHub
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubRulesTest {
    @Test
    fun hubAddressesAreNormalisedToHttpsOrigins() {
        // A bare host gets https and loses its spaces and trailing slash; a port and path survive.
        assertEquals("https://hub.example", normalizeHubUrl("  hub.example/ "))
        assertEquals("https://hub.example:8443/x", normalizeHubUrl("https://hub.example:8443/x//"))
        // Blank, non-https, query, fragment and hostless addresses give null; the refused input
        // doubles as the assertion message, so a failure names it.
        for (refused in listOf("", "   ", "http://hub.example", "ftp://hub.example", "https://hub.example/?a=1", "https://hub.example/#top", "https://"))
            assertNull(refused, normalizeHubUrl(refused))
    }

    @Test
    fun failuresReadAsTheHubPutThem() {
        assertEquals("Key lacks the repo:write scope", errorDetail("""{"status":403,"title":"Forbidden","detail":"Key lacks the repo:write scope"}"""))
        assertEquals("Waiting.", errorDetail("""{"error":"authorization_pending","error_description":"Waiting."}"""))
        // Text that is not JSON is trimmed and cut: 301 characters in, 300 after trimming, 200
        // out.
        assertEquals("x".repeat(200), errorDetail(" " + "x".repeat(300)))
        val lacking = HubException.Http(403, "Key lacks the repo:write scope")
        assertEquals("repo:write", lacking.lackedScope)
        // A scope is read as lacking only from a 403.
        assertNull(HubException.Http(404, "Key lacks the repo:write scope").lackedScope)
        assertEquals("Not allowed: Key lacks the repo:write scope", lacking.userMessage())
        assertEquals("Your sign-in has ended. Sign in again.", HubException.Http(401, "").userMessage())
        assertEquals("The hub had a problem (502). Try again in a moment.", HubException.Http(502, "").userMessage())
        // A blank detail falls back to the bare status.
        assertEquals("The hub said HTTP 409.", HubException.Http(409, " ").userMessage())
        assertEquals("Can't reach the hub. Check your connection and try again.", HubException.Network(IOException()).userMessage())
        assertEquals("The hub's answer couldn't be read. The app may need an update.", HubException.Unreadable("x", Exception()).userMessage())
    }

    @Test
    fun theDeviceFlowIsRefusedWhereTheHubRefusesIt() = runBlocking {
        val hub = startHub()
        // A no-op sleep keeps the polling from waiting between attempts.
        val auth = HubDeviceAuth(hub.url, hubHttpClient(), sleep = {})
        val unknown = runCatching { auth.awaitToken(DeviceCode("no-such-code", "ABCD-EFGH", "${hub.url}/device")) }.exceptionOrNull()
        assertEquals(400, (unknown as DeviceFlowException.Refused).status)
        // An address that is not the hub's root refuses the code request with 404.
        val notAHub = runCatching { HubDeviceAuth("${hub.url}/elsewhere", hubHttpClient()).requestCode("test") }.exceptionOrNull()
        assertEquals(404, (notAHub as DeviceFlowException.Refused).status)
    }
}
