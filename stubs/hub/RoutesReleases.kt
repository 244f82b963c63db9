// The hub stand-in's release routes: a repository's published releases, newest first.
package hub

internal fun Hub.releaseRoutes() {
    route("GET", "api/v1/repos/{owner}/{name}/releases") { ok(repo().releases.sortedByDescending { it.createdMs }) }
}
