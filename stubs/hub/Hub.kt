// Stand-in for a CyvaVio hub (hubd), which cannot be had here: a small HTTPS server on 127.0.0.1 serving the
// endpoints the app calls, each doing its work on an in-memory state seeded from a JSON file. Every reply is
// computed from that state, and every write changes it. Areas add their routes in their own files (Routes*.kt),
// started from `init` below.
package hub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

val hubJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/** A failure answered as a Problem body. */
class Fail(val status: Int, val title: String, val detail: String) : Exception(detail)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

class Hub(seed: String, port: Int = 0) {

    /** Tokens by their secret. */
    val tokens = mutableMapOf<String, Grant>()

    /** How long a device code lives. */
    var codeSeconds = 600L

    private val routes = mutableListOf<Route>()

    /** For work the hub does by itself over time; ends with the hub. */
    val timer = java.util.Timer("hub", true)
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Where the app reaches the hub. */
    val url = "https://localhost:${server.address.port}"

    /** The seed's state, its pages' `url`s made absolute on this hub. */
    val state: State = hubJson.decodeFromJsonElement(State.serializer(), absolute(hubJson.parseToJsonElement(seed)))

    private fun absolute(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { (k, v) ->
            if (k == "url" && v is JsonPrimitive && v.content.startsWith("/")) JsonPrimitive(url + v.content) else absolute(v)
        })
        is JsonArray -> JsonArray(e.map(::absolute))
        else -> e
    }

    init {
        identityRoutes()
        issueRoutes()
        proposalRoutes()
        inboxRoutes()
        flowRoutes()
        codeRoutes()
        releaseRoutes()
        repoRoutes()
        projectRoutes()
        secondFactorRoutes()
        runnerRoutes()
        server.httpsConfigurator = HttpsConfigurator(certificates.sslContext())
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() {
        timer.cancel()
        server.stop(0)
    }

    /** Mints a token for [person], as a finished device flow does. */
    fun grant(person: String, scopes: List<String>): String {
        val token = "cyv_" + secret(24)
        synchronized(state) { tokens[token] = Grant(person, scopes) }
        return token
    }

    fun person(name: String): Person? = state.people.find { it.user.username.equals(name, ignoreCase = true) }

    /** A route: [pattern] names path segments as `{name}`, and a last `{rest...}` takes the remainder. */
    fun route(method: String, pattern: String, handler: Call.() -> Reply) {
        routes += Route(method, pattern.split('/'), handler)
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val reply = try {
            val (route, params) = routes.firstNotNullOfOrNull { r -> r.match(exchange.requestMethod, path)?.let { r to it } }
                ?: throw Fail(404, "Not Found", "No such page: ${exchange.requestURI.path}")
            val call = Call(this, exchange, params)
            synchronized(state) { route.handler(call) }
        } catch (fail: Fail) {
            problem(fail.status, fail.title, fail.detail)
        } catch (failure: Exception) {
            failure.printStackTrace()
            problem(500, "Internal Server Error", failure.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (reply.body.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        }
    }

    class Route(val method: String, val pattern: List<String>, val handler: Call.() -> Reply) {
        fun match(method: String, path: List<String>): Map<String, String>? {
            if (method != this.method) return null
            val params = mutableMapOf<String, String>()
            for ((i, part) in pattern.withIndex()) {
                if (part.endsWith("...}")) {
                    params[part.drop(1).dropLast(4)] = path.drop(i).joinToString("/")
                    return params
                }
                val seg = path.getOrNull(i) ?: return null
                if (part.startsWith("{")) params[part.drop(1).dropLast(1)] = seg else if (part != seg) return null
            }
            return params.takeIf { path.size == pattern.size }
        }
    }

    companion object {
        /** One certificate for every hub in this JVM, for `localhost`, 127.0.0.1 and the release hub (see `hosts`). */
        private val held: HeldCertificate by lazy {
            HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("cyvavio.example")
                .build()
        }
        private val certificates by lazy { HandshakeCertificates.Builder().heldCertificate(held).build() }

        /** A PKCS12 trust store holding the hub's certificate (password "changeit"). */
        val trustStore: File by lazy {
            val file = File.createTempFile("hub-trust", ".p12").apply { deleteOnExit() }
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("hub", held.certificate)
            file.outputStream().use { store.store(it, "changeit".toCharArray()) }
            file
        }

        /** Makes this JVM trust the hub, as a phone would with an installed CA. */
        fun trust() {
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }

        fun secret(bytes: Int): String {
            val raw = ByteArray(bytes).also { java.security.SecureRandom().nextBytes(it) }
            return raw.joinToString("") { "%02x".format(it) }
        }
    }
}

class Grant(val person: String, val scopes: List<String>)

/** One request, with what its route matched. */
class Call(val hub: Hub, val exchange: HttpExchange, val params: Map<String, String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    val text: String by lazy { exchange.requestBody.readBytes().decodeToString() }

    val body: JsonObject by lazy { if (text.isBlank()) JsonObject(emptyMap()) else hubJson.parseToJsonElement(text).jsonObject }

    operator fun get(name: String): String = params.getValue(name)

    /** The token's grant; 401 when there is none or it was revoked. */
    val grant: Grant by lazy {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        hub.tokens[token] ?: throw Fail(401, "Unauthorized", "The token is unknown or was revoked.")
    }

    /** The signed-in person. */
    val me: Person get() = hub.person(grant.person) ?: throw Fail(401, "Unauthorized", "No such person.")

    /** 403 unless the token carries [scope]. */
    fun need(scope: String) {
        if (grant.scopes.isNotEmpty() && scope !in grant.scopes) throw Fail(403, "Forbidden", "Key lacks the $scope scope")
    }
}

inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, hubJson.encodeToString(value).encodeToByteArray())

fun noContent() = Reply(204, ByteArray(0))

fun problem(status: Int, title: String, detail: String) =
    Reply(status, """{"status":$status,"title":${hubJson.encodeToString(title)},"detail":${hubJson.encodeToString(detail)}}""".encodeToByteArray(), "application/problem+json")

fun notFound(what: String): Nothing = throw Fail(404, "Not Found", "No $what here.")

/** Runs a hub alone: `Hub <seed.json> [port]`; prints its address and trust store. */
fun main(args: Array<String>) {
    val hub = Hub(File(args.getOrElse(0) { "stubs/hub/seed.json" }).readText(), args.getOrNull(1)?.toInt() ?: 0)
    println("hub: ${hub.url}")
    println("trust store: ${Hub.trustStore} (PKCS12, password changeit)")
}
