// The hub stand-in's issue routes: a repository's issues (listed by state, opened), one issue (read, closed or
// reopened with a reason, its assignees or labels replaced), its comments (read, posted), the repository's labels,
// and the open issues assigned to the signed-in person. Issues and proposals share one run of numbers.
package hub

import io.cyvavio.android.api.Comment
import io.cyvavio.android.api.Issue
import io.cyvavio.android.api.IssueBrief
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun Hub.issueRoutes() {
    val issues = "api/v1/repos/{owner}/{name}/issues"
    route("GET", issues) {
        val all = repo().issues
        ok(when (query["state"] ?: "open") {
            "open" -> all.filter { it.isOpen }
            "closed" -> all.filter { !it.isOpen }
            "all" -> all
            else -> unprocessable("The state is open, closed or all.")
        })
    }
    route("POST", issues) {
        val repo = repo()
        need("repo:write")
        val title = body.string("title")?.trim().orEmpty().ifEmpty { unprocessable("An issue needs a title.") }
        val now = System.currentTimeMillis()
        val number = (repo.issues.map { it.number } + repo.proposals.map { it.number }).maxOrNull() ?: 0
        val issue = Issue(number + 1, title, body.string("body").orEmpty(), me.user.username, createdMs = now, updatedMs = now)
        repo.issues += issue
        ok(issue, 201)
    }
    route("GET", "$issues/{number}") { ok(issue()) }
    route("POST", "$issues/{number}") {
        need("repo:write")
        val now = System.currentTimeMillis()
        when (body.string("state")) {
            "open" -> update { it.copy(state = "open", reason = "", closedMs = null, updatedMs = now) }
            "closed" -> update { it.copy(state = "closed", reason = body.string("reason") ?: "completed", closedMs = now, updatedMs = now) }
            else -> unprocessable("The state is open or closed.")
        }
    }
    route("PATCH", "$issues/{number}") {
        need("repo:write")
        val repo = repo()
        val assignees = body.strings("assignees")?.onEach { if (hub.person(it) == null) unprocessable("No person $it.") }
        val labels = body.strings("labels")?.map { n -> repo.labels.find { it.name == n } ?: unprocessable("No label $n.") }
        update { it.copy(assignees = assignees ?: it.assignees, labels = labels ?: it.labels, updatedMs = System.currentTimeMillis()) }
    }
    route("GET", "$issues/{number}/comments") { ok(repo().comments[issue().number].orEmpty()) }
    route("POST", "$issues/{number}/comments") {
        need("repo:write")
        val repo = repo()
        val text = body.string("body")?.trim().orEmpty().ifEmpty { unprocessable("A comment needs a body.") }
        val now = System.currentTimeMillis()
        val comment = Comment((repo.comments.values.flatten().maxOfOrNull { it.id } ?: 0) + 1, me.user.username, text, now)
        repo.comments.getOrPut(issue().number) { mutableListOf() } += comment
        update { it.copy(comments = it.comments + 1, updatedMs = now) }
        ok(comment, 201)
    }
    route("GET", "api/v1/repos/{owner}/{name}/labels") { ok(repo().labels) }
    route("GET", "api/v1/user/issues") {
        val mine = me.user.username
        ok(hub.state.repos.filter { it.visibleTo(me) }.flatMap { r ->
            val slug = r.repository.slug
            r.issues.filter { it.isOpen && mine in it.assignees }.map { IssueBrief(slug, it.number, it.title, it.updatedMs, "${hub.url}/$slug/issue/${it.number}") }
        })
    }
}

private fun unprocessable(detail: String): Nothing = throw Fail(422, "Unprocessable Entity", detail)

private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

private fun JsonObject.strings(key: String): List<String>? = (get(key) as? JsonArray)?.map { it.jsonPrimitive.content }

private fun Call.issue(): Issue = repo().issues.find { it.number == number() } ?: notFound("issue #${this["number"]}")

/** Replaces the issue the path names with [change] of it, and answers the result. */
private fun Call.update(change: (Issue) -> Issue): Reply {
    val list = repo().issues
    val next = change(issue())
    list[list.indexOfFirst { it.number == next.number }] = next
    return ok(next)
}
