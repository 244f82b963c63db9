// The hub stand-in's second factor and wake-ups: a person's phones, each added with the code the person's
// authenticator app shows (RFC 6238 over the seed's `totp` secret; without one two-factor sign-in is off); the
// `/login` page where a person signs in on the web and, having a phone, is asked to approve on it; the approvals
// the phone answers with the number the browser shows, signed with its key; and the phone's push registration.
package hub

import io.cyvavio.android.api.ApprovalState
import io.cyvavio.android.api.Authenticator
import io.cyvavio.android.api.PendingApproval
import io.cyvavio.android.api.PushRegistered
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A phone added as [person]'s second factor, by the token ([grant]) it signed in with. */
class Phone(val id: Long, val person: String, val publicKey: PublicKey, val grant: Grant, val createdMs: Long, var lastUsedMs: Long = 0)

/** A web sign-in waiting on [person]'s phone; the browser shows [number], one of [choices]. */
class Approval(val id: String, val person: String, val what: String, val number: Long, val choices: List<Long>, val createdMs: Long) {
    var state = "pending"
    var signature = ""
}

/** Where the hub pushes [person]'s alerts, sealed to [publicKey]. */
class Push(val person: String, val token: String, val publicKey: String)

internal fun Hub.secondFactorRoutes() {
    route("GET", "api/v1/user/authenticators") {
        ok(hub.state.phones.filter { it.person == me.user.username }.map { it.wire(grant) })
    }
    route("POST", "api/v1/user/authenticators") {
        val secret = me.totp ?: throw Fail(409, "Conflict", "Two-factor sign-in is off: turn it on first (Settings › Security).")
        val now = System.currentTimeMillis()
        if (body["code"]?.jsonPrimitive?.content !in (-1..1).map { totp(secret, now + it * 30_000) }) {
            throw Fail(422, "Unprocessable Entity", "That is not the code your authenticator app shows now.")
        }
        val key = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(HexFormat.of().parseHex(body["public_key"]!!.jsonPrimitive.content)))
        }.getOrElse { throw Fail(400, "Bad Request", "The public key is not an EC key (X.509, hex).") }
        hub.state.phones.removeAll { it.grant === grant }
        val phone = Phone((hub.state.phones.maxOfOrNull { it.id } ?: 0) + 1, me.user.username, key, grant, now)
        hub.state.phones += phone
        ok(phone.wire(grant), 201)
    }
    route("DELETE", "api/v1/user/authenticators") {
        if (!hub.state.phones.removeAll { it.grant === grant }) notFound("second factor on this phone")
        noContent()
    }
    route("GET", "api/v1/user/approvals") {
        val now = System.currentTimeMillis()
        ok(hub.state.approvals.filter { it.person == me.user.username && it.state == "pending" && now < it.createdMs + EXPIRES_MS }
            .map { PendingApproval(it.id, "signin", it.what, it.choices, it.createdMs, it.createdMs + EXPIRES_MS) })
    }
    route("POST", "api/v1/user/approvals/{id}") {
        val approval = hub.state.approvals.find { it.id == this["id"] && it.person == me.user.username && it.state == "pending" }
            ?: notFound("approval ${this["id"]} waiting")
        val approve = body["approve"]?.jsonPrimitive?.booleanOrNull == true
        val number = body["number"]?.jsonPrimitive?.longOrNull ?: 0
        if (approve) {
            val phone = hub.state.phones.find { it.grant === grant } ?: throw Fail(403, "Forbidden", "This phone is not a second factor.")
            val signature = body["signature"]?.jsonPrimitive?.content.orEmpty()
            val message = "cyvavio approval v1\n${approval.id}\n$number\napprove".encodeToByteArray()
            val good = runCatching {
                Signature.getInstance("SHA256withECDSA").run { initVerify(phone.publicKey); update(message); verify(HexFormat.of().parseHex(signature)) }
            }.getOrDefault(false)
            if (!good) throw Fail(403, "Forbidden", "The signature is not this phone's.")
            phone.lastUsedMs = System.currentTimeMillis()
            approval.signature = signature
        }
        approval.state = if (!approve) "denied" else if (number == approval.number) "approved" else "refused"
        ok(ApprovalState(approval.state))
    }
    route("GET", "login") { page("<h1>Sign in</h1><form method=\"post\" action=\"/login\"><label>Person <input name=\"person\"></label><button>Sign in</button></form>") }
    // A sign-in on the web: with a phone enrolled, it waits for the person to approve on it.
    route("POST", "login") {
        val form = text.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val person = hub.person(form["person"].orEmpty()) ?: notFound("person ${form["person"]}")
        if (hub.state.phones.none { it.person == person.user.username }) return@route page("<p>Enter the code your authenticator app shows.</p>")
        val choices = (10L..99L).shuffled().take(3)
        val approval = Approval(Hub.secret(8), person.user.username, "Sign-in on the web from ${exchange.remoteAddress.address.hostAddress}",
            choices.random(), choices, System.currentTimeMillis())
        hub.state.approvals += approval
        page(approvalPage(approval))
    }
    // The browser waiting on the phone.
    route("GET", "login/{id}") { page(approvalPage(hub.state.approvals.find { it.id == this["id"] } ?: notFound("sign-in ${this["id"]}"))) }
    route("PUT", "api/v1/user/push") {
        val token = body["fcm_token"]?.jsonPrimitive?.content.orEmpty()
        val key = body["public_key"]?.jsonPrimitive?.content.orEmpty()
        hub.state.pushes.removeAll { it.token == token }
        hub.state.pushes += Push(me.user.username, token, key)
        ok(PushRegistered(alerts = token.isNotBlank() && key.isNotBlank()))
    }
}

private const val EXPIRES_MS = 5 * 60_000L

private fun Phone.wire(caller: Grant) = Authenticator(id, "Phone", createdMs, lastUsedMs, grant === caller)

private fun page(body: String) = Reply(200, "<html><body>$body</body></html>".encodeToByteArray(), "text/html; charset=utf-8")

private fun approvalPage(a: Approval) = when (a.state) {
    "pending" -> "<p id=\"${a.id}\">Pick <b>${a.number}</b> on your phone.</p>"
    "approved" -> "<p>Signed in as ${a.person}.</p>"
    else -> "<p>Not signed in: the phone refused.</p>"
}

/** The code an authenticator app shows for [secret] (Base32) at [timeMs]: RFC 6238, HMAC-SHA1, 30 s steps, 6 digits. */
fun totp(secret: String, timeMs: Long = System.currentTimeMillis()): String {
    var bits = 0L
    var count = 0
    val key = java.io.ByteArrayOutputStream()
    for (c in secret.uppercase().filter { it != '=' && it != ' ' }) {
        bits = (bits shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).toLong()
        count += 5
        if (count >= 8) { count -= 8; key.write((bits shr count).toInt() and 0xff) }
    }
    val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        .doFinal(ByteBuffer.allocate(8).putLong(timeMs / 30_000).array())
    val at = hash.last().toInt() and 0xf
    return "%06d".format((ByteBuffer.wrap(hash, at, 4).int and 0x7fffffff) % 1_000_000)
}
