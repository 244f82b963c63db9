// The hub stand-in's sign-in and identity routes: the device flow (RFC 8628) with its `/device` approval page,
// the person, people and organisations, token revocation, and avatars at the hub root.
package hub

import io.cyvavio.android.api.DeviceCode
import io.cyvavio.android.api.OAuthError
import io.cyvavio.android.api.TokenGrant
import java.net.URLDecoder
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

internal fun Hub.identityRoutes() {
    route("POST", "api/v1/device/code") {
        val scopes = (body["scopes"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
        val request = DeviceRequest(Hub.secret(16), userCode(), scopes, System.currentTimeMillis() + codeSeconds * 1000)
        hub.state.codes += request
        ok(DeviceCode(request.deviceCode, request.userCode, "${hub.url}/device", "${hub.url}/device?user_code=${request.userCode}", codeSeconds, 1))
    }
    route("POST", "api/v1/device/token") {
        // Only device_code picks the request: the grant_type and client_id that RFC 8628 requires
        // on a token request are never read.
        val request = hub.state.codes.find { it.deviceCode == body["device_code"]?.jsonPrimitive?.content }
        fun oauth(error: String, description: String) = ok(OAuthError(error, description), 400)
        when {
            request == null -> oauth("invalid_grant", "No such device code.")
            System.currentTimeMillis() > request.expiresMs -> oauth("expired_token", "The code expired.")
            request.denied -> oauth("access_denied", "The sign-in was denied.")
            // A client that polls too fast is never answered with slow_down, which RFC 8628 lets a
            // server send, so a waiting code always gets authorization_pending.
            request.person == null -> oauth("authorization_pending", "Waiting for approval.")
            else -> {
                hub.state.codes -= request
                val person = request.person!!
                ok(TokenGrant(hub.grant(person, request.scopes), person, request.scopes))
            }
        }
    }
    route("GET", "device") {
        val code = query["user_code"].orEmpty()
        Reply(200, devicePage(code).encodeToByteArray(), "text/html; charset=utf-8")
    }
    // The form on /device: the person approves or denies the code, optionally granting fewer scopes.
    route("POST", "device") {
        val form = text.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val request = hub.state.codes.find { it.userCode.equals(form["user_code"]?.trim(), ignoreCase = true) }
            ?: throw Fail(404, "Not Found", "No such code.")
        // No one signs in on this page, unlike RFC 8628, where the user authenticates at the
        // verification URI. Approval goes to the person the form names, or else to the first
        // person in the state.
        val person = form["person"]?.takeIf { it.isNotBlank() }?.let { hub.person(it) } ?: hub.state.people.first()
        if (form["action"] == "deny") {
            request.denied = true
        } else {
            form["scopes"]?.takeIf { it.isNotBlank() }?.let { granted ->
                request.scopes = granted.split(' ', ',').filter { it in request.scopes }
            }
            request.person = person.user.username
        }
        val done = if (request.denied) "Denied." else "Approved. You can return to the app."
        Reply(200, "<html><body><p>$done</p></body></html>".encodeToByteArray(), "text/html; charset=utf-8")
    }
    route("GET", "api/v1/user") { ok(me.user) }
    route("DELETE", "api/v1/user/token") {
        grant
        hub.tokens.values.remove(grant)
        noContent()
    }
    route("GET", "api/v1/users/{name}") { grant; ok((hub.person(this["name"]) ?: notFound("person ${this["name"]}")).user) }
    route("GET", "api/v1/orgs/{name}") {
        grant
        ok(hub.state.orgs.find { it.name.equals(this["name"], ignoreCase = true) } ?: notFound("organisation ${this["name"]}"))
    }
    route("GET", "avatar/{name}") {
        val name = this["name"]
        val person = hub.person(name)
        if (person == null && hub.state.orgs.none { it.name.equals(name, ignoreCase = true) }) notFound("avatar for $name")
        person?.picture?.let { Reply(200, Base64.getDecoder().decode(it), "image/png") }
            ?: Reply(200, identicon(name).encodeToByteArray(), "image/svg+xml")
    }
}

private fun userCode(): String {
    val letters = "BCDFGHJKLMNPQRSTVWXZ"
    val random = java.security.SecureRandom()
    return (1..8).map { letters[random.nextInt(letters.length)] }.joinToString("").chunked(4).joinToString("-")
}

/** A mirrored 7×7 identicon drawn from the name's hash. */
private fun identicon(name: String): String {
    val hash = java.security.MessageDigest.getInstance("SHA-256").digest(name.lowercase().encodeToByteArray())
    val hue = (hash[0].toInt() and 0xff) * 360 / 256
    val cells = (0 until 7).flatMap { y ->
        (0 until 4).filter { x -> (hash[1 + y * 4 + x].toInt() and 1) == 1 }.flatMap { x -> setOf(x, 6 - x).map { it to y } }
    }
    return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 7 7\"><g fill=\"hsl($hue,65%,45%)\">" +
        cells.joinToString("") { (x, y) -> "<rect x=\"$x\" y=\"$y\" width=\"1\" height=\"1\"/>" } + "</g></svg>"
}

private fun devicePage(code: String) = """
    <html><body><h1>Sign in a device</h1>
    <form method="post" action="/device">
    <label>Code <input name="user_code" value="$code"></label>
    <label>Person <input name="person"></label>
    <label>Scopes <input name="scopes" placeholder="all that were asked"></label>
    <button name="action" value="approve">Approve</button>
    <button name="action" value="deny">Deny</button>
    </form></body></html>
""".trimIndent()
