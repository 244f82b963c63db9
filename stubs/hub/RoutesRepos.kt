// The hub stand-in's repository routes: the repositories a person sees and making new ones, the person's
// organisations, the assistants that may draft a new repository's starter and the drafting itself (it finishes
// by itself after a second, adding the drafted files to the repository's tree), and the skies drawn from what
// happened lately in the repositories (runs, issues, proposals, changes).
package hub

import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.StarterAssistant
import io.cyvavio.android.api.StarterAssistants
import io.cyvavio.android.api.StarterStatus
import io.cyvavio.android.api.UserSky
import kotlin.concurrent.schedule
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** An assistant that may draft starters for the repositories of [owners]. */
@Serializable
class Assistant(val name: String, val owners: List<String> = emptyList())

/** How long an assistant takes to draft a starter. */
private const val DRAFT_MS = 1_000L

internal fun Hub.repoRoutes() {
    route("GET", "api/v1/repos") { ok(hub.state.repos.filter { it.visibleTo(me) }.map { hub.served(it) }) }
    route("POST", "api/v1/repos") {
        need("repo:admin")
        val owner = field("owner")
        val name = field("name").trim()
        val place = owner.takeIf { it.equals(me.user.username, ignoreCase = true) }?.let { me.user.username }
            ?: me.orgs.find { it.name.equals(owner, ignoreCase = true) }?.name
            ?: throw Fail(409, "Conflict", "You can't make repositories for $owner: it is neither you nor one of your organisations.")
        if (!Regex("[A-Za-z0-9._-]+").matches(name)) throw Fail(422, "Unprocessable Entity", "A repository's name is letters, digits, '.', '_' and '-'.")
        if (hub.state.repos.any { it.repository.owner.equals(place, ignoreCase = true) && it.repository.name.equals(name, ignoreCase = true) }) {
            throw Fail(409, "Conflict", "$place already has a repository named $name.")
        }
        val repo = Repo(
            Repository(place, name, field("description"), updatedMs = System.currentTimeMillis()),
            public = field("visibility") != "private",
            trees = mutableMapOf("main" to emptyMap()),
        )
        hub.state.repos += repo
        ok(hub.served(repo), 201)
    }
    route("GET", "api/v1/user/orgs") { ok(me.orgs) }
    route("GET", "api/v1/user/starter") {
        val owner = query["owner"].orEmpty()
        val mayMake = owner.equals(me.user.username, ignoreCase = true) || me.orgs.any { it.name.equals(owner, ignoreCase = true) }
        ok(StarterAssistants(if (!mayMake) emptyList() else assistantsFor(owner).map { StarterAssistant(it.name) }))
    }
    route("POST", "api/v1/repos/{owner}/{name}/starter") {
        need("repo:write")
        val repo = repo()
        val assistant = assistantsFor(repo.repository.owner).firstOrNull()
            ?: throw Fail(409, "Conflict", "No assistant may draft for ${repo.repository.owner}.")
        val ask = field("description")
        repo.starter = StarterStatus("drafting", assistant.name)
        val state = hub.state
        hub.timer.schedule(DRAFT_MS) {
            synchronized(state) {
                val files = starterFiles(repo.repository, ask)
                repo.trees = repo.trees + (repo.repository.defaultBookmark to repo.trees[repo.repository.defaultBookmark].orEmpty() + files)
                repo.starter = StarterStatus("done", assistant.name, files.keys.toList())
            }
        }
        ok(repo.starter, 202)
    }
    route("GET", "api/v1/repos/{owner}/{name}/starter") { ok(repo().starter) }
    route("GET", "api/v1/user/sky") { ok(sky(hub.state.repos.filter { it.visibleTo(me) })) }
    route("GET", "api/v1/repos/{owner}/{name}/sky") { ok(sky(listOf(repo()))) }
}

private fun Call.field(key: String): String = (body[key] as? JsonPrimitive)?.content.orEmpty()

private fun Call.assistantsFor(owner: String) = hub.state.assistants.filter { a -> a.owners.any { it.equals(owner, ignoreCase = true) } }

/** What an assistant drafts from [ask]: a README saying what the repository is for, and a plan of the ask's sentences. */
private fun starterFiles(repository: Repository, ask: String): Map<String, String> = mapOf(
    "README.md" to "# ${repository.name}\n\n${repository.description.ifBlank { ask }}\n",
    "docs/plan.md" to "# Plan\n\n" + ask.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }.joinToString("") { "- [ ] ${it.trim()}\n" },
)

/** Kinds of sky events, as the backdrop colours them. */
private const val CHANGE = 0L
private const val PROPOSAL = 1L
private const val ISSUE = 2L
private const val FAILED_RUN = 3L
private const val RUN = 4L

/** The sky over [repos]: one row each, and their newest events `[row, kind, atMs, weight]`. */
private fun sky(repos: List<Repo>): UserSky {
    val events = repos.flatMapIndexed { row, r ->
        val i = row.toLong()
        r.changes.map { listOf(i, CHANGE, it.change.whenMs, it.files.size.toLong().coerceAtLeast(1)) } +
            r.proposals.map { listOf(i, PROPOSAL, it.updatedMs, it.changes.size.toLong().coerceAtLeast(1)) } +
            r.issues.map { listOf(i, ISSUE, it.updatedMs, 1L + it.comments) } +
            r.runs.map { listOf(i, if (it.status == "failed") FAILED_RUN else RUN, it.createdMs, it.jobs.size.toLong().coerceAtLeast(1)) }
    }
    return UserSky(System.currentTimeMillis(), repos.map { it.repository.slug }, events.sortedByDescending { it[2] }.take(256))
}
