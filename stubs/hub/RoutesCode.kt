// The hub stand-in's code routes: a repository, its bookmarks and tags, folder listings and raw files at a ref,
// history (of a ref or of one path, paged), one change with where it is, and the hub-wide search over issues and
// proposals. Everything is computed from the seeded repositories' trees, histories and changes.
package hub

import io.cyvavio.android.api.History
import io.cyvavio.android.api.NamedRef
import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.SearchHit
import io.cyvavio.android.api.TreeEntry

/** [repo]'s repository as the hub answers it: a blank clone URL is where the hub serves the repository. */
internal fun Hub.served(repo: Repo): Repository = repo.repository.let {
    it.copy(cloneUrl = it.cloneUrl.ifBlank { "$url/${it.owner}/${it.name}.git" })
}

/** The files at [ref]: a bookmark or tag, or a change hash that heads one. */
private fun Call.files(repo: Repo, ref: String): Map<String, String> = repo.trees[ref]
    ?: repo.history.entries.find { it.value.firstOrNull()?.startsWith(ref.lowercase()) == true && ref.length >= 7 }
        ?.let { repo.trees[it.key] }
    ?: notFound("ref $ref")

/** Whether a change touches [path], a file or a folder. */
private fun touches(file: String?, path: String) = file != null && (file == path || file.startsWith("$path/"))

internal fun Hub.codeRoutes() {
    route("GET", "api/v1/repos/{owner}/{name}") { ok(hub.served(repo())) }
    route("GET", "api/v1/repos/{owner}/{name}/bookmarks") { ok(repo().bookmarks.map { NamedRef(it) }) }
    route("GET", "api/v1/repos/{owner}/{name}/tags") { ok(repo().tags.map { NamedRef(it) }) }
    route("GET", "api/v1/repos/{owner}/{name}/tree/{ref}/{path...}") {
        val files = files(repo(), this["ref"])
        val dir = this["path"].trim('/')
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        val entries = files.keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
            .groupBy { it.substringBefore('/') }
            .map { (child, rest) ->
                val isDir = rest.any { '/' in it }
                TreeEntry(child, prefix + child, if (isDir) "dir" else "file",
                    size = if (isDir) null else files.getValue(prefix + child).encodeToByteArray().size.toLong())
            }
        if (entries.isEmpty() && dir.isNotEmpty()) notFound("folder $dir")
        ok(entries.sortedWith(compareBy<TreeEntry> { it.kind != "dir" }.thenBy { it.name }))
    }
    route("GET", "api/v1/repos/{owner}/{name}/file/{ref}/{path...}") {
        val text = files(repo(), this["ref"])[this["path"]] ?: notFound("file ${this["path"]}")
        Reply(200, text.encodeToByteArray(), "text/plain; charset=utf-8")
    }
    route("GET", "api/v1/repos/{owner}/{name}/history/{ref}") {
        val repo = repo()
        val hashes = repo.history[this["ref"]] ?: notFound("ref ${this["ref"]}")
        val path = query["path"]?.trim('/')?.takeIf { it.isNotEmpty() }
        val changes = hashes.mapNotNull { h -> repo.changes.find { it.change.hash == h } }
            .filter { d -> path == null || d.files.any { touches(it.path, path) || touches(it.from, path) } }
        val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        ok(History(this["ref"], changes.size, offset, changes.drop(offset).take(limit).map { it.change }))
    }
    route("GET", "api/v1/repos/{owner}/{name}/changes/{hash}") {
        val repo = repo()
        val hash = this["hash"].lowercase()
        val detail = repo.changes.find { it.change.hash == hash }
            ?: repo.changes.filter { hash.length >= 7 && it.change.hash.startsWith(hash) }.singleOrNull()
            ?: notFound("change ${this["hash"]}")
        val holding = repo.history.filterValues { detail.change.hash in it }.keys
        ok(detail.copy(inBookmarks = repo.bookmarks.filter { it in holding }, inTags = repo.tags.filter { it in holding }))
    }
    // Issues and proposals, in the repositories the person can see, holding every word of `q`.
    route("GET", "api/v1/search") {
        val words = query["q"].orEmpty().lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) throw Fail(400, "Bad Request", "Say what to search for.")
        fun matches(vararg text: String) = text.joinToString(" ").lowercase().let { t -> words.all { it in t } }
        fun snippet(title: String, body: String): String {
            val at = words.map { body.lowercase().indexOf(it) }.filter { it >= 0 }.minOrNull()
            val text = if (at == null) body else body.substring((at - 40).coerceAtLeast(0))
            return text.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(120).ifEmpty { title }
        }
        val hits = hub.state.repos.filter { it.visibleTo(me) }.flatMap { r ->
            val slug = r.repository.let { "${it.owner}/${it.name}" }
            r.issues.filter { matches(it.title, it.body) }
                .map { it.updatedMs to SearchHit("issue", slug, it.number, it.title, snippet(it.title, it.body)) } +
                r.proposals.filter { matches(it.title, it.body) }
                    .map { it.updatedMs to SearchHit("proposal", slug, it.number, it.title, snippet(it.title, it.body)) }
        }
        ok(hits.sortedByDescending { it.first }.map { it.second })
    }
}
