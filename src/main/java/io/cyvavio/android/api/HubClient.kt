/*
 * Wraps the hub's JSON API in suspend methods, each of which builds a URL under the API root with
 * url() and runs it through get or one of the send overloads. All of these go through call().
 * call() runs the request on OkHttp, reads the reply as text, and turns transport failures and
 * non-2xx statuses into HubException, calling onUnauthorized on a 401 unless the caller opted out.
 * Reply text is decoded with hubJson, and a decode failure becomes HubException.Unreadable, which
 * names the method and path. avatar() is the one path outside this pipeline: it uses the hub root
 * and sends no Authorization header.
 */
package io.cyvavio.android.api

import java.io.IOException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the hub's v1 API.
 *
 * The bearer token goes in the Authorization header only; URLs carry no
 * credentials.
 */
class HubClient(
    hub: String,
    private val token: String,
    private val http: OkHttpClient,
    /** Invoked after a 401, unless the request opted out. */
    private val onUnauthorized: () -> Unit = {},
) : HubApi {
    /** The API root: `/api/v1/` under the hub. */
    private val base = "${hub.trimEnd('/')}/api/v1/".toHttpUrl()

    /** The hub root itself. */
    private val root = "${hub.trimEnd('/')}/".toHttpUrl()

    // get(path: String) splits "user" on "/" into path segments, and the reified serializer
    // decodes the reply into the declared type, here a single User or a List<Repository>.
    override suspend fun user(): User = get<User>("user")
    override suspend fun repositories(): List<Repository> = get<List<Repository>>("repos")
    // owner and name are added as separate path segments, so OkHttp percent-encodes any "/" or "?"
    // inside them instead of letting them change the path; an owner of "a b" is sent as "a%20b".
    override suspend fun repository(owner: String, name: String): Repository =
        get<Repository>(url("repos", owner, name))

    override suspend fun issues(owner: String, name: String, state: IssueState): List<Issue> =
        get<List<Issue>>(url("repos", owner, name, "issues") {
            // The query value comes from state.query, not from the enum's name.
            addQueryParameter("state", state.query)
        })

    override suspend fun inbox(limit: Int): Inbox = get<Inbox>(url("notifications") {
        // The limit is clamped into 1..200 before sending: 0 becomes "1", 500 becomes "200", and
        // 50 is sent unchanged.
        addQueryParameter("limit", limit.coerceIn(1, 200).toString())
    })

    // The POST carries an empty JSON object as its body, and the reply is decoded as a
    // RunnerToken.
    override suspend fun runnerToken(): RunnerToken =
        send("POST", url("user", "runner-token"), RunnerToken.serializer())

    override suspend fun releases(owner: String, name: String): List<Release> =
        get<List<Release>>(url("repos", owner, name, "releases"))

    override suspend fun search(query: String): List<SearchHit> = get<List<SearchHit>>(url("search") {
        addQueryParameter("q", query)
    })

    override suspend fun runs(owner: String, name: String): List<FlowRun> =
        get<List<FlowRun>>(url("repos", owner, name, "flow", "runs"))

    override suspend fun run(owner: String, name: String, number: Long): FlowRun =
        get<FlowRun>(url("repos", owner, name, "flow", "runs", number.toString()))

    override suspend fun jobLog(
        owner: String,
        name: String,
        number: Long,
        job: String,
        after: Long,
    ): List<LogLine> = get<List<LogLine>>(
        url("repos", owner, name, "flow", "runs", number.toString(), "jobs", job, "log") {
            // The query lambda runs only after every path segment is added. after is sent
            // unchanged, so a caller can resume a log from the last position it saw.
            addQueryParameter("after", after.toString())
        },
    )

    override suspend fun rerunRun(owner: String, name: String, number: Long) {
        // The reply text is read and discarded, so only failures reach the caller, as
        // HubException.
        send("POST", url("repos", owner, name, "flow", "runs", number.toString(), "rerun"))
    }

    override suspend fun rerunJob(owner: String, name: String, number: Long, job: String) {
        send(
            "POST",
            url("repos", owner, name, "flow", "runs", number.toString(), "jobs", job, "rerun"),
        )
    }

    override suspend fun cancelRun(owner: String, name: String, number: Long) {
        send("POST", url("repos", owner, name, "flow", "runs", number.toString(), "cancel"))
    }

    override suspend fun decideJob(
        owner: String,
        name: String,
        number: Long,
        job: String,
        approve: Boolean,
    ) {
        // approve picks the last path segment: true posts to .../jobs/{job}/approve, and false
        // posts to .../jobs/{job}/reject.
        send(
            "POST",
            url(
                "repos", owner, name, "flow", "runs", number.toString(), "jobs", job,
                if (approve) "approve" else "reject",
            ),
        )
    }

    override suspend fun expediteRun(owner: String, name: String, number: Long, reason: String) {
        // The reply is decoded as Expedited even though the result is dropped, so a reply that
        // cannot be decoded still throws Unreadable.
        send(
            "POST",
            url("repos", owner, name, "flow", "runs", number.toString(), "expedite"),
            buildJsonObject { put("reason", reason) },
            Expedited.serializer(),
        )
    }

    override suspend fun projects(owner: String): List<Project> =
        get<List<Project>>(url("projects", owner))

    override suspend fun board(owner: String, number: Long): Board =
        get<Board>(url("projects", owner, number.toString()))

    override suspend fun moveCard(owner: String, number: Long, card: Long, column: String) {
        val json = buildJsonObject { put("column", column) }
        // Calls call() directly because send has no overload for a payload without a decoded
        // result. The PATCH reply text is ignored, and a 401 still notifies onUnauthorized.
        call(
            request(url("projects", owner, number.toString(), "cards", card.toString()))
                .method("PATCH", json.toString().toRequestBody(jsonMedia))
                .build(),
            true,
        )
    }

    override suspend fun issue(owner: String, name: String, number: Long): Issue =
        get<Issue>(url("repos", owner, name, "issues", number.toString()))

    override suspend fun issueComments(owner: String, name: String, number: Long): List<Comment> =
        get<List<Comment>>(url("repos", owner, name, "issues", number.toString(), "comments"))

    // The send overload that takes a payload infers T as Comment from the return type.
    override suspend fun comment(owner: String, name: String, number: Long, body: String): Comment =
        send(
            "POST",
            url("repos", owner, name, "issues", number.toString(), "comments"),
            buildJsonObject { put("body", body) },
        )

    override suspend fun setIssueState(
        owner: String,
        name: String,
        number: Long,
        open: Boolean,
        reason: String,
    ): Issue = send(
        "POST",
        url("repos", owner, name, "issues", number.toString()),
        buildJsonObject {
            put("state", if (open) "open" else "closed")
            // reason is sent only when closing. With open = true the body is just
            // {"state":"open"}, and reason is ignored.
            if (!open) put("reason", reason)
        },
    )

    override suspend fun createIssue(owner: String, name: String, title: String, body: String): Issue =
        send(
            "POST",
            url("repos", owner, name, "issues"),
            buildJsonObject {
                put("title", title)
                put("body", body)
            },
        )

    override suspend fun labels(owner: String, name: String): List<Label> =
        get<List<Label>>(url("repos", owner, name, "labels"))

    override suspend fun setIssueAssignees(
        owner: String,
        name: String,
        number: Long,
        assignees: List<String>,
    ): Issue = send(
        "PATCH",
        url("repos", owner, name, "issues", number.toString()),
        buildJsonObject {
            // The whole list replaces the issue's assignees; an empty list sends "assignees": [].
            put("assignees", JsonArray(assignees.map { JsonPrimitive(it) }))
        },
    )

    override suspend fun setIssueLabels(
        owner: String,
        name: String,
        number: Long,
        labels: List<String>,
    ): Issue = send(
        "PATCH",
        url("repos", owner, name, "issues", number.toString()),
        buildJsonObject {
            put("labels", JsonArray(labels.map { JsonPrimitive(it) }))
        },
    )

    override suspend fun account(name: String): User = get<User>(url("users", name))

    override suspend fun organisation(name: String): Organisation = get<Organisation>(url("orgs", name))

    /** The hub's browse grammar: a repo-relative path may itself carry `/`. */
    private fun parts(path: String): Array<String> =
        path.split("/").filter { it.isNotEmpty() }.toTypedArray()

    // parts() turns the path into separate segments, so "src//main/" becomes ["src","main"], and
    // the slashes stay separators instead of being encoded as %2F. An empty path adds no segments,
    // so the request goes to .../tree/{ref}.
    override suspend fun tree(owner: String, name: String, ref: String, path: String): List<TreeEntry> =
        get<List<TreeEntry>>(url("repos", owner, name, "tree", ref, *parts(path)))

    // The raw reply text is returned without JSON decoding, even though the Accept header asks for
    // JSON.
    override suspend fun file(owner: String, name: String, ref: String, path: String): String =
        call(
            request(url("repos", owner, name, "file", ref, *parts(path)))
                .get()
                .build(),
            true,
        )

    override suspend fun history(
        owner: String,
        name: String,
        ref: String,
        path: String?,
        offset: Int,
        limit: Int,
    ): History = get<History>(url("repos", owner, name, "history", ref) {
        // A null path leaves the parameter out entirely. offset and limit are sent unclamped,
        // unlike the limit in inbox.
        if (path != null) addQueryParameter("path", path)
        addQueryParameter("offset", offset.toString())
        addQueryParameter("limit", limit.toString())
    })

    override suspend fun review(owner: String, name: String, number: Long, verdict: String, body: String) {
        // The ReviewPosted reply is decoded only to confirm it can be read, and is then discarded.
        send(
            "POST",
            url("repos", owner, name, "proposals", number.toString(), "reviews"),
            buildJsonObject {
                put("verdict", verdict)
                put("body", body)
            },
            ReviewPosted.serializer(),
        )
    }

    override suspend fun proposalDiff(owner: String, name: String, number: Long): List<FileChange> =
        get<List<FileChange>>(url("repos", owner, name, "proposals", number.toString(), "diff"))

    override suspend fun change(owner: String, name: String, hash: String): ChangeDetail =
        get<ChangeDetail>(url("repos", owner, name, "changes", hash))

    override suspend fun refs(owner: String, name: String): Pair<List<String>, List<String>> {
        // The two GETs run one after the other. If the tags request fails, the bookmarks already
        // fetched are lost and the exception propagates.
        val bookmarks = get<List<NamedRef>>(
            url("repos", owner, name, "bookmarks"),
        ).map { it.name }
        val tags = get<List<NamedRef>>(
            url("repos", owner, name, "tags"),
        ).map { it.name }
        return bookmarks to tags
    }

    override suspend fun userSky(): UserSky = get<UserSky>(url("user", "sky"))

    override suspend fun userOrgs(): List<UserOrg> = get<List<UserOrg>>(url("user", "orgs"))

    override suspend fun createRepository(
        owner: String,
        name: String,
        description: String,
        visibility: Visibility,
    ): Repository = send(
        "POST",
        url("repos"),
        buildJsonObject {
            put("owner", owner)
            put("name", name)
            put("description", description)
            // visibility is encoded with its own serializer, so the value sent on the wire follows
            // Visibility's serialization rules, not its Kotlin constant name.
            put("visibility", hubJson.encodeToJsonElement(Visibility.serializer(), visibility))
        },
    )

    // The reply is a StarterAssistants wrapper, and only its assistants list is returned.
    override suspend fun starterAssistants(owner: String): List<StarterAssistant> =
        get<StarterAssistants>(url("user", "starter") {
            addQueryParameter("owner", owner)
        }).assistants

    override suspend fun startStarter(owner: String, name: String, description: String): StarterStatus =
        send(
            "POST",
            url("repos", owner, name, "starter"),
            buildJsonObject { put("description", description) },
        )

    override suspend fun starterStatus(owner: String, name: String): StarterStatus =
        get<StarterStatus>(url("repos", owner, name, "starter"))

    // Rows are first read as raw JSON objects so that the extra "repository" field can be taken
    // out. Each row is then decoded a second time as a FlowRun. A missing or non-primitive
    // repository becomes "".
    override suspend fun userFlowRuns(before: Long?): List<UserFlowRun> =
        get<List<JsonObject>>(url("user", "flow", "runs") {
            // A null before leaves the parameter out, which asks for the first page.
            if (before != null) addQueryParameter("before", before.toString())
        }).map { row ->
            UserFlowRun(
                repository = (row["repository"] as? JsonPrimitive)?.content ?: "",
                run = hubJson.decodeFromJsonElement(FlowRun.serializer(), row),
            )
        }

    override suspend fun repoSky(owner: String, name: String): UserSky =
        get<UserSky>(url("repos", owner, name, "sky"))

    override suspend fun userProposals(landable: Boolean): UserProposals =
        get<UserProposals>(url("user", "proposals") {
            // landable = false sends no parameter at all rather than "false".
            if (landable) addQueryParameter("landable", "true")
        })

    override suspend fun userIssues(): List<IssueBrief> =
        get<List<IssueBrief>>(url("user", "issues"))

    override suspend fun addAuthenticator(publicKey: String, code: String): Authenticator =
        send(
            "POST",
            url("user", "authenticators"),
            buildJsonObject {
                put("public_key", publicKey)
                put("code", code)
            },
        )

    override suspend fun authenticators(): List<Authenticator> =
        get<List<Authenticator>>(url("user", "authenticators"))

    override suspend fun removeAuthenticator() {
        // As a DELETE, this is sent with no body.
        send("DELETE", url("user", "authenticators"))
    }

    override suspend fun approvals(): List<PendingApproval> =
        get<List<PendingApproval>>(url("user", "approvals"))

    override suspend fun answerApproval(
        id: String,
        approve: Boolean,
        number: Long,
        signature: String,
    ): ApprovalState = send(
        "POST",
        url("user", "approvals", id),
        buildJsonObject {
            put("approve", approve)
            // number is put as a JSON number, not a string.
            put("number", number)
            put("signature", signature)
        },
    )

    override suspend fun proposals(
        owner: String,
        name: String,
        state: ProposalState,
    ): List<Proposal> = get<List<Proposal>>(url("repos", owner, name, "proposals") {
        addQueryParameter("state", state.query)
    })

    override suspend fun proposal(owner: String, name: String, number: Long): Proposal =
        get<Proposal>(url("repos", owner, name, "proposals", number.toString()))

    override suspend fun checks(owner: String, name: String, number: Long): List<Check> =
        get<List<Check>>(url("repos", owner, name, "proposals", number.toString(), "checks"))

    override suspend fun land(owner: String, name: String, number: Long): Proposal =
        send("POST", url("repos", owner, name, "proposals", number.toString(), "land"), Proposal.serializer())

    // on picks the verb for the same URL: POST turns auto-land on, and DELETE turns it off. Both
    // decode the returned Proposal.
    override suspend fun setAutoLand(owner: String, name: String, number: Long, on: Boolean): Proposal =
        send(
            if (on) "POST" else "DELETE",
            url("repos", owner, name, "proposals", number.toString(), "auto-land"),
            Proposal.serializer(),
        )

    override suspend fun markRead(id: Long) {
        send("POST", url("notifications", id.toString(), "read"))
    }

    override suspend fun markAllRead() {
        send("POST", url("notifications", "read"))
    }

    override suspend fun revokeToken() {
        // A 401 here is expected, so it is not reported through onUnauthorized.
        send("DELETE", url("user", "token"), false)
    }

    override suspend fun registerPush(fcmToken: String, publicKey: String): Boolean {
        val reply = send(
            "PUT",
            url("user", "push"),
            buildJsonObject {
                put("fcm_token", fcmToken)
                put("public_key", publicKey)
            },
            PushRegistered.serializer(),
        )
        // Only the alerts flag from the server's reply is returned.
        return reply.alerts
    }

    override suspend fun avatar(name: String): Avatar? {
        // Avatars live at the hub root, not under /api/v1, and are fetched
        // without credentials.
        val request = Request.Builder()
            .url(root.newBuilder().addPathSegment("avatar").addPathSegment(name).build())
            .get()
            .build()
        val response =
            try {
                // An IOException while running the call becomes HubException.Network, as it does
                // in call().
                http.newCall(request).await()
            } catch (failure: IOException) {
                throw HubException.Network(failure)
            }

        return response.use {
            // A 404 means there is no avatar. It returns null before the body is read, and use
            // still closes the response.
            if (it.code == 404) return@use null
            val body =
                try {
                    // A null body is treated as zero bytes.
                    it.body?.bytes() ?: ByteArray(0)
                } catch (failure: IOException) {
                    throw HubException.Network(failure)
                }
            // Other non-2xx statuses throw Http with the body decoded as UTF-8 text.
            // onUnauthorized is never called here, because no token is sent.
            if (!it.isSuccessful) throw HubException.Http(it.code, errorDetail(body.decodeToString()))
            // The Content-Type header and the raw bytes go to Avatar.parse unchanged.
            Avatar.parse(it.header("Content-Type"), body)
        }
    }

    // Only the API root is included, so printing the client never shows the token.
    override fun toString(): String = "HubClient($base)"

    // -------------------------------------------------------------- transport

    private fun url(vararg segments: String, query: HttpUrl.Builder.() -> Unit = {}): HttpUrl {
        // Each call starts from a fresh builder on base, so segments from one request never carry
        // over to another.
        val builder = base.newBuilder()
        for (segment in segments) builder.addPathSegment(segment)
        // Query parameters are applied after all path segments. url("repos", "o", "n", "issues") {
        // state } yields .../api/v1/repos/o/n/issues?state=... .
        builder.query()
        return builder.build()
    }

    // The reified overloads resolve the serializer at compile time, which is what lets generic
    // targets such as List<Repository> decode correctly.
    private suspend inline fun <reified T> get(url: HttpUrl): T =
        get(url, serializer<T>())

    // The string is split on "/" into segments, so a value like "user/sky" would become two
    // segments rather than one encoded segment.
    private suspend inline fun <reified T> get(path: String): T =
        get(url(*path.split("/").toTypedArray()), serializer<T>())

    private suspend fun <T> get(url: HttpUrl, serializer: KSerializer<T>): T {
        // Every GET reports a 401 to onUnauthorized.
        val body = call(request(url).get().build(), true)
        return try {
            hubJson.decodeFromString(serializer, body)
        } catch (failure: IllegalArgumentException) {
            throw HubException.Unreadable("GET ${url.encodedPath}", failure)
        }
    }

    /**
     * A state-changing request without a payload: the body is an empty JSON
     * object, except for DELETE, which sends none.
     */
    private suspend fun send(method: String, url: HttpUrl, notifyUnauthorized: Boolean = true): String {
        // OkHttp refuses POST, PUT and PATCH without a body, so those get "{}", while DELETE is
        // built with a null body.
        val body = if (method == "DELETE") null else "{}".toRequestBody(jsonMedia)
        return call(request(url).method(method, body).build(), notifyUnauthorized)
    }

    private suspend inline fun <reified T> send(
        method: String,
        url: HttpUrl,
        payload: JsonObject,
    ): T = send(method, url, payload, serializer<T>())

    private suspend fun <T> send(method: String, url: HttpUrl, serializer: KSerializer<T>): T {
        // Sends no payload and always notifies on a 401; decoding then follows the same rules as
        // get.
        val body = send(method, url)
        return try {
            hubJson.decodeFromString(serializer, body)
        } catch (failure: IllegalArgumentException) {
            throw HubException.Unreadable("$method ${url.encodedPath}", failure)
        }
    }

    private suspend fun <T> send(
        method: String,
        url: HttpUrl,
        payload: JsonObject,
        serializer: KSerializer<T>,
    ): T {
        val body = call(
            request(url).method(method, payload.toString().toRequestBody(jsonMedia)).build(),
            true,
        )
        return try {
            hubJson.decodeFromString(serializer, body)
        } catch (failure: IllegalArgumentException) {
            throw HubException.Unreadable("$method ${url.encodedPath}", failure)
        }
    }

    // header() replaces any earlier value, so each API request carries exactly one Accept header
    // and one bearer Authorization header.
    private fun request(url: HttpUrl): Request.Builder =
        Request
            .Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")

    private suspend fun call(request: Request, notifyUnauthorized: Boolean): String {
        val response =
            try {
                http.newCall(request).await()
            } catch (failure: IOException) {
                throw HubException.Network(failure)
            }

        // use closes the response on every path, including the throws below.
        return response.use {
            val body =
                try {
                    // A null body is treated as an empty string, so a successful empty reply
                    // returns "", which later fails decoding for typed calls.
                    it.body?.string().orEmpty()
                } catch (failure: IOException) {
                    throw HubException.Network(failure)
                }
            if (it.isSuccessful) {
                body
            } else {
                // The callback runs before the throw, so the caller still receives Http(401) after
                // onUnauthorized has run.
                if (it.code == 401 && notifyUnauthorized) onUnauthorized()
                throw HubException.Http(it.code, errorDetail(body))
            }
        }
    }
}
