// The hub stand-in's proposal routes: a repository's proposals (listed by state), one proposal with its checks and
// the files it changes, landing (only when nothing stands in the way), auto-land, reviews, and the signed-in
// person's proposals. Whether a proposal can land, and what blocks it, is worked out from its state on each read.
package hub

import io.cyvavio.android.api.Approval
import io.cyvavio.android.api.Landed
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.api.ProposalBrief
import io.cyvavio.android.api.ReviewPosted
import io.cyvavio.android.api.UserProposals
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A review as it was posted: `approve`, `request_changes` or `comment`. */
@Serializable
class Review(val author: String, val verdict: String, val body: String = "", @SerialName("created_ms") val createdMs: Long = 0)

internal fun Hub.proposalRoutes() {
    val proposals = "api/v1/repos/{owner}/{name}/proposals"
    route("GET", proposals) {
        val repo = repo()
        val all = repo.proposals.map { repo.shown(it) }
        ok(when (query["state"] ?: "open") {
            "open" -> all.filter { it.isOpen }
            "landed", "closed" -> all.filter { it.state == query["state"] }
            "all" -> all
            else -> unprocessable("The state is open, landed, closed or all.")
        })
    }
    route("GET", "$proposals/{number}") { ok(repo().shown(proposal())) }
    route("GET", "$proposals/{number}/checks") { ok(repo().checks[proposal().number].orEmpty()) }
    route("GET", "$proposals/{number}/diff") { ok(repo().diffs[proposal().number].orEmpty()) }
    route("POST", "$proposals/{number}/land") {
        need("repo:write")
        val p = repo().shown(open())
        if (!p.landable) throw Fail(409, "Conflict", "#${p.number} cannot land: ${p.blockers.joinToString("; ")}.")
        ok(land(p, "rebase"))
    }
    route("POST", "$proposals/{number}/auto-land") {
        need("repo:write")
        val p = change(open()) { it.copy(autoLand = me.user.username) }
        ok(landIfReady(p))
    }
    route("DELETE", "$proposals/{number}/auto-land") {
        need("repo:write")
        ok(repo().shown(change(proposal()) { it.copy(autoLand = null) }))
    }
    route("POST", "$proposals/{number}/reviews") {
        need("repo:write")
        val p = open()
        val verdict = body.string("verdict").orEmpty()
        val text = body.string("body")?.trim().orEmpty()
        if (verdict !in listOf("approve", "request_changes", "comment")) {
            unprocessable("Unknown verdict \"$verdict\": approve, request_changes or comment.")
        }
        if (verdict != "approve" && text.isEmpty()) unprocessable("Say what is to change, or what you think.")
        val who = me.user.username
        repo().reviews.getOrPut(p.number) { mutableListOf() } += Review(who, verdict, text, System.currentTimeMillis())
        val next = change(p) {
            val others = it.approvals.filter { a -> a.account != who }
            it.copy(
                approvals = when (verdict) {
                    "approve" -> others + Approval(who)
                    "request_changes" -> others
                    else -> it.approvals
                },
                requestedReviewers = it.requestedReviewers - who,
            )
        }
        landIfReady(next)
        ok(ReviewPosted(verdict), 201)
    }
    route("GET", "api/v1/user/proposals") {
        val who = me.user.username
        val open = hub.state.repos.filter { it.visibleTo(me) }.flatMap { r ->
            r.proposals.filter { it.isOpen }.map { r to r.shown(it) }
        }
        fun List<Pair<Repo, Proposal>>.briefs() = map { (r, p) ->
            ProposalBrief(r.repository.slug, p.number, p.title, p.author, p.state, p.conflicted, p.updatedMs, p.url)
        }
        // Landable: what the person could land now, in repositories they or their organisations own.
        val landable = open.filter { (r, p) -> p.landable && r.ownedBy(me) }.briefs()
        ok(
            if (query["landable"] == "true") UserProposals(landable = landable)
            else UserProposals(open.filter { who in it.second.requestedReviewers }.briefs(), open.filter { it.second.author == who }.briefs(), landable),
        )
    }
}

/** The proposal with [Proposal.landable] and [Proposal.blockers] worked out from its state, reviews and checks. */
private fun Repo.shown(p: Proposal): Proposal {
    if (!p.isOpen) return p.copy(landable = false, blockers = emptyList())
    val blockers = buildList {
        if (p.isDraft) add("It is a draft")
        if (p.conflicted) add("It has conflicts")
        if (p.approvals.isEmpty()) add("Needs an approval")
        reviews[p.number].orEmpty().groupBy { it.author }.forEach { (who, said) ->
            if (said.lastOrNull { it.verdict != "comment" }?.verdict == "request_changes") add("Changes requested by $who")
        }
        checks[p.number].orEmpty().filter { it.status !in listOf("passed", "skipped") }.forEach {
            add(if (it.status == "failed") "Check ${it.name} failed" else "Check ${it.name} is ${it.status}")
        }
    }
    return p.copy(landable = blockers.isEmpty(), blockers = blockers)
}

private fun unprocessable(detail: String): Nothing = throw Fail(422, "Unprocessable Entity", detail)

private fun JsonObject.string(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

private fun Repo.ownedBy(person: Person) = repository.owner.equals(person.user.username, ignoreCase = true) ||
    person.orgs.any { it.name.equals(repository.owner, ignoreCase = true) }

private fun Call.proposal(): Proposal = repo().proposals.find { it.number == number() } ?: notFound("proposal #${this["number"]}")

/** The proposal the path names; 409 unless it is open. */
private fun Call.open(): Proposal = proposal().also { if (!it.isOpen) throw Fail(409, "Conflict", "#${it.number} is ${it.state}.") }

/** Replaces [p] in its repository with [edit] of it. */
private fun Call.change(p: Proposal, edit: (Proposal) -> Proposal): Proposal {
    val list = repo().proposals
    return edit(p).copy(updatedMs = System.currentTimeMillis()).also { list[list.indexOfFirst { it.number == p.number }] = it }
}

private fun Call.land(p: Proposal, via: String): Proposal =
    repo().shown(change(p) { it.copy(state = "landed", landed = Landed(me.user.username, via, System.currentTimeMillis()), autoLand = null) })

/** Lands [p] at once when auto-land is on and nothing stands in its way. */
private fun Call.landIfReady(p: Proposal): Proposal {
    val shown = repo().shown(p)
    return if (shown.autoLand != null && shown.landable) land(shown, "auto-land") else shown
}
