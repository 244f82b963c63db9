// The hub stand-in's project boards: an owner's projects, one board with its columns, and moving a card to
// another column. Only the owner (a person, or an organisation's members) writes to a board; private boards
// are shown to them alone.
package hub

import io.cyvavio.android.api.Board
import kotlinx.serialization.json.JsonPrimitive

internal fun Hub.projectRoutes() {
    route("GET", "api/v1/projects/{owner}") {
        ok(hub.state.projects.filter { it.project.owner.equals(this["owner"], ignoreCase = true) && sees(it) }.map { shown(it).project })
    }
    route("GET", "api/v1/projects/{owner}/{number}") { ok(shown(board())) }
    route("PATCH", "api/v1/projects/{owner}/{number}/cards/{card}") {
        need("repo:write")
        val board = board()
        if (!member(board.project.owner)) throw Fail(403, "Forbidden", "Only ${board.project.owner} moves cards on this board.")
        val id = this["card"].toLongOrNull()
        val card = board.columns.flatMap { it.cards }.find { it.id == id } ?: notFound("card ${this["card"]}")
        val to = (body["column"] as? JsonPrimitive)?.content
        if (board.columns.none { it.name == to }) throw Fail(422, "Unprocessable Entity", "The board has no column $to.")
        val moved = board.copy(columns = board.columns.map { c -> c.copy(cards = c.cards.filter { it.id != id } + listOfNotNull(card.takeIf { c.name == to })) })
        hub.state.projects[hub.state.projects.indexOf(board)] = moved
        noContent()
    }
}

/** Whether the person is [owner] or one of its organisation's members. */
private fun Call.member(owner: String) =
    owner.equals(me.user.username, ignoreCase = true) || me.orgs.any { it.name.equals(owner, ignoreCase = true) }

private fun Call.sees(board: Board) = board.project.public || member(board.project.owner)

private fun Call.shown(board: Board) = board.copy(project = board.project.copy(canWrite = member(board.project.owner)))

private fun Call.board(): Board = hub.state.projects.find {
    it.project.owner.equals(this["owner"], ignoreCase = true) && it.project.number == number() && sees(it)
} ?: notFound("board ${this["owner"]}/${this["number"]}")
