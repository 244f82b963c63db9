// The hub stand-in's state (see Hub.kt): people, organisations, repositories with their files, history, issues,
// proposals, runs and releases, and project boards, as seeded from a JSON file (stubs/hub/seed.json) and changed
// by the app's writes. The wire types are the app's own api types.
package hub

import io.cyvavio.android.api.Board
import io.cyvavio.android.api.ChangeDetail
import io.cyvavio.android.api.Check
import io.cyvavio.android.api.Comment
import io.cyvavio.android.api.FileChange
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.api.Issue
import io.cyvavio.android.api.Label
import io.cyvavio.android.api.LogLine
import io.cyvavio.android.api.Notification
import io.cyvavio.android.api.Organisation
import io.cyvavio.android.api.Proposal
import io.cyvavio.android.api.Release
import io.cyvavio.android.api.Repository
import io.cyvavio.android.api.StarterStatus
import io.cyvavio.android.api.User
import io.cyvavio.android.api.UserOrg
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class State(
    val people: MutableList<Person> = mutableListOf(),
    val orgs: MutableList<Organisation> = mutableListOf(),
    val repos: MutableList<Repo> = mutableListOf(),
    val projects: MutableList<Board> = mutableListOf(),
    val assistants: List<Assistant> = emptyList(),
) {
    /** Device codes in flight. */
    @Transient val codes = mutableListOf<DeviceRequest>()

    /** Whether live runs move on by themselves (RoutesFlow.kt); a test may hold them still. */
    @Transient var runsMove = true

    /** Second factors, web sign-ins waiting on a phone and push registrations (RoutesSecondFactor.kt). */
    @Transient val phones = mutableListOf<Phone>()
    @Transient val approvals = mutableListOf<Approval>()
    @Transient val pushes = mutableListOf<Push>()
}

@Serializable
class Person(
    val user: User,
    val orgs: List<UserOrg> = emptyList(),
    /** A Base64 PNG; without one the hub draws an identicon. */
    val picture: String? = null,
    val inbox: MutableList<Notification> = mutableListOf(),
    /** The Base32 secret of the person's authenticator app; without one, two-factor sign-in is off. */
    val totp: String? = null,
)

@Serializable
class Repo(
    var repository: Repository,
    val public: Boolean = true,
    val bookmarks: List<String> = listOf("main"),
    val tags: List<String> = emptyList(),
    /** Each ref's files: path to content. */
    var trees: Map<String, Map<String, String>> = emptyMap(),
    /** Each ref's history, newest first, as change hashes. */
    val history: Map<String, List<String>> = emptyMap(),
    val changes: List<ChangeDetail> = emptyList(),
    val labels: List<Label> = emptyList(),
    val issues: MutableList<Issue> = mutableListOf(),
    /** Comments by issue number. */
    val comments: MutableMap<Long, MutableList<Comment>> = mutableMapOf(),
    val proposals: MutableList<Proposal> = mutableListOf(),
    /** Checks by proposal number. */
    val checks: MutableMap<Long, MutableList<Check>> = mutableMapOf(),
    /** The files each proposal changes. */
    val diffs: Map<Long, List<FileChange>> = emptyMap(),
    /** Reviews by proposal number. */
    val reviews: MutableMap<Long, MutableList<Review>> = mutableMapOf(),
    val runs: MutableList<FlowRun> = mutableListOf(),
    /** Log lines by "run/job". */
    val logs: MutableMap<String, MutableList<LogLine>> = mutableMapOf(),
    val releases: MutableList<Release> = mutableListOf(),
) {
    /** Where drafting this repository's starter stands. */
    @Transient var starter = StarterStatus()

    fun visibleTo(person: Person) = public || repository.owner.equals(person.user.username, ignoreCase = true) ||
        person.orgs.any { it.name.equals(repository.owner, ignoreCase = true) }
}

class DeviceRequest(
    val deviceCode: String,
    val userCode: String,
    var scopes: List<String>,
    val expiresMs: Long,
    var person: String? = null,
    var denied: Boolean = false,
)

/** The repository the path names as `{owner}/{name}`, if the person may see it. */
fun Call.repo(): Repo = hub.state.repos.find {
    it.repository.owner.equals(this["owner"], ignoreCase = true) && it.repository.name.equals(this["name"], ignoreCase = true)
}?.takeIf { it.visibleTo(me) } ?: notFound("repository ${this["owner"]}/${this["name"]}")

fun Call.number(): Long = this["number"].toLongOrNull() ?: notFound("number ${this["number"]}")
