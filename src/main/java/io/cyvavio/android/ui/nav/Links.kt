package io.cyvavio.android.ui.nav

import java.net.URI
import java.net.URLDecoder

/** First path segments that are hub pages rather than owners or repos. */
private val HUB_PAGES = setOf(
    "about", "admin", "api", "apt", "avatar",
    "device", "drops", "explore", "health", "help", "insights", "live", "log",
    "login", "logout", "metrics", "new", "notifications", "orgs", "projects", "register",
    "search", "security-contact", "settings", "sky", "static", "verify", ".well-known",
)

/**
 * Map an CyvaVio hub URL -> an in-app Route, or null when the URL isn't a
 * hub page this app models:
 *   /user, /org, /orgs/<org>                      -> OwnerRoute
 *   /owner/repo                                   -> IssuesRoute
 *   /owner/repo/proposal/N                        -> ProposalRoute
 *   /owner/repo/change/<rev>                      -> ChangeRoute
 *   /owner/repo/changes/<branch>                  -> HistoryRoute
 *   /owner/repo/file/<rev>/<path...>              -> FileRoute
 *   /owner/repo/issue/N                           -> IssueRoute
 *   /owner/repo/flow/N                            -> RunRoute
 *   /projects/<owner>/<number>                    -> BoardRoute
 * Anything else (login, settings, static, …) -> null.
 */
fun routeFor(url: String, hub: String): Any? {
    val u = runCatching { URI(url) }.getOrElse { return null }
    val hubUri = runCatching { URI(hub) }.getOrNull() ?: return null
    // A relative URL has no host and is still routed; a different host, compared ignoring case,
    // gives null.
    u.host?.let { if (!it.equals(hubUri.host, ignoreCase = true)) return null }
    val seg = u.rawPath.orEmpty().split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") } // a path's '+' is a plus, not a space

    // Hub Projects board: /projects/<owner>/<projectNumber>
    if (seg.size >= 3 && seg[0] == "projects") {
        // A non-numeric project number returns null here rather than falling through to the
        // owner/repo rules; segments after the number are ignored.
        return seg[2].toLongOrNull()?.let { BoardRoute(seg[1], it) }
    }
    // This must run before the HUB_PAGES checks, because "orgs" is itself a hub page.
    if (seg.size == 2 && seg[0] == "orgs") return OwnerRoute(seg[1])
    if (seg.size == 1 && seg[0] !in HUB_PAGES) return OwnerRoute(seg[0])
    if (seg.size < 2 || seg[0] in HUB_PAGES) return null

    val (owner, repo) = seg[0] to seg[1]
    return when (val kind = seg.getOrNull(2)) {
        null -> IssuesRoute(owner, repo)
        "proposal" -> seg.getOrNull(3)?.toLongOrNull()?.let { ProposalRoute(owner, repo, it) }
        "change" -> seg.getOrNull(3)?.let { ChangeRoute(owner, repo, it) }
        "changes" -> seg.getOrNull(3)?.let { HistoryRoute(owner, repo, it) }
        "file" -> if (seg.size >= 5)
            // Example: /o/r/file/main/src/a.kt gives rev "main" and path "src/a.kt". Segments are
            // decoded one by one before joining, so an encoded slash reads as a separator.
            FileRoute(owner, repo, seg[3], seg.drop(4).joinToString("/")) else null
        "issue" -> seg.getOrNull(3)?.toLongOrNull()?.let { IssueRoute(owner, repo, it) }
        "flow" -> seg.getOrNull(3)?.toLongOrNull()?.let { RunRoute(owner, repo, it) }
        else -> null
    }
}
