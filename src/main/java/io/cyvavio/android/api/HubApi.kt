package io.cyvavio.android.api

/**
 * The HTTP-only surface `hubd` serves, as the app consumes it.
 */
interface HubApi {

    /**
     * The signed-in person, by their token.  Throws [HubException.Http] with
     * status 401 when the token was never good or has since been revoked,
     * which the app reads as the way back to sign-in.
     */
    suspend fun user(): User

    /** Every repository the signed-in person can see. */
    suspend fun repositories(): List<Repository>

    /** One repository. */
    suspend fun repository(owner: String, name: String): Repository

    /** Every branch and tag on a repository, branches first. */
    suspend fun refs(owner: String, name: String): Pair<List<String>, List<String>>

    /** One level of `path` at `ref`, folders first. */
    suspend fun tree(owner: String, name: String, ref: String, path: String = ""): List<TreeEntry>

    /** A text file's contents. */
    suspend fun file(owner: String, name: String, ref: String, path: String): String

    /** The commit history, newest first, optionally for a single [path]. */
    suspend fun history(
        owner: String,
        name: String,
        ref: String,
        path: String? = null,
        offset: Int = 0,
        limit: Int = 50,
    ): History

    /** A repository's flow runs, newest first. */
    suspend fun runs(owner: String, name: String): List<FlowRun>

    /** One run with its jobs. */
    suspend fun run(owner: String, name: String, number: Long): FlowRun

    /** Retry a run's failed jobs. */
    suspend fun rerunRun(owner: String, name: String, number: Long)

    /** Retry a single job, and what depends on it. */
    suspend fun rerunJob(owner: String, name: String, number: Long, job: String)

    /** Stop a run: its live jobs are cancelled, those not started skipped. */
    suspend fun cancelRun(owner: String, name: String, number: Long)

    /** Put a run at the head of the queue, giving a [reason]. */
    suspend fun expediteRun(owner: String, name: String, number: Long, reason: String)

    /** Approve or reject the pending approval ([job]) gating a run. */
    suspend fun decideJob(owner: String, name: String, number: Long, job: String, approve: Boolean)

    /**
     * The console printed so far: every line of [job] from byte offset [after].
     */
    suspend fun jobLog(owner: String, name: String, number: Long, job: String, after: Long): List<LogLine>

    /** A repository's releases, newest first. */
    suspend fun releases(owner: String, name: String): List<Release>

    /** A repository's proposals, filtered by [state]. */
    suspend fun proposals(owner: String, name: String, state: ProposalState = ProposalState.Open): List<Proposal>

    /** One proposal with its reviews. */
    suspend fun proposal(owner: String, name: String, number: Long): Proposal

    /** The files a proposal changes, with per-file and total counts. */
    suspend fun proposalDiff(owner: String, name: String, number: Long): List<FileChange>

    /** One captured change with its files' diffs. */
    suspend fun change(owner: String, name: String, hash: String): ChangeDetail

    /** Land a proposal on its destination. */
    suspend fun land(owner: String, name: String, number: Long): Proposal

    /** Switch auto-land on a proposal — land the moment its checks pass. */
    suspend fun setAutoLand(owner: String, name: String, number: Long, on: Boolean): Proposal

    /** Review a proposal (`approve`, `request_changes` or `comment`). */
    suspend fun review(owner: String, name: String, number: Long, verdict: String, body: String)

    /** A repository's issues, filtered by [state]. */
    suspend fun issues(owner: String, name: String, state: IssueState = IssueState.Open): List<Issue>

    /** One issue. */
    suspend fun issue(owner: String, name: String, number: Long): Issue

    /** Open an issue. */
    suspend fun createIssue(owner: String, name: String, title: String, body: String): Issue

    /** Open or close an issue. */
    suspend fun setIssueState(owner: String, name: String, number: Long, open: Boolean, reason: String = "completed"): Issue

    /** Replace an issue's assignees. */
    suspend fun setIssueAssignees(owner: String, name: String, number: Long, assignees: List<String>): Issue

    /** Replace an issue's labels. */
    suspend fun setIssueLabels(owner: String, name: String, number: Long, labels: List<String>): Issue

    /** The checks for [number]. */
    suspend fun checks(owner: String, name: String, number: Long): List<Check>

    /** Comment on [number]. */
    suspend fun comment(owner: String, name: String, number: Long, body: String): Comment

    /** The comments on an issue. */
    suspend fun issueComments(owner: String, name: String, number: Long): List<Comment>

    /** The labels a repository offers. */
    suspend fun labels(owner: String, name: String): List<Label>

    /** Notifications, at most [limit]. */
    suspend fun inbox(limit: Int = 50): Inbox

    /** Read one thread. */
    suspend fun markRead(id: Long)

    /** Read everything. */
    suspend fun markAllRead()

    /**
     * Point the user's push registrations at [fcmToken].  Returns whether the
     * device is contactable after the call.
     */
    suspend fun registerPush(fcmToken: String, publicKey: String): Boolean

    suspend fun userOrgs(): List<UserOrg>

    /**
     * [landable] defaults to false, so only callers that pass true ask for the landable view.
     */
    suspend fun userProposals(landable: Boolean = false): UserProposals

    suspend fun userIssues(): List<IssueBrief>

    /**
     * [before] defaults to null, so a bare call sends no value for it; only callers that pass one
     * narrow the runs by it.
     */
    suspend fun userFlowRuns(before: Long? = null): List<UserFlowRun>

    suspend fun starterAssistants(owner: String): List<StarterAssistant>

    suspend fun starterStatus(owner: String, name: String): StarterStatus

    /**
     * Returns a [StarterStatus], the same type [starterStatus] gives, so callers can read the
     * state straight from the start call.
     */
    suspend fun startStarter(owner: String, name: String, description: String): StarterStatus

    suspend fun search(query: String): List<SearchHit>

    suspend fun approvals(): List<PendingApproval>

    /**
     * Answers one approval by its [id]. [number] and [signature] are sent with that answer, and
     * the returned [ApprovalState] is what the call reports back.
     */
    suspend fun answerApproval(id: String, approve: Boolean, number: Long, signature: String): ApprovalState

    suspend fun projects(owner: String): List<Project>

    suspend fun board(owner: String, number: Long): Board

    /**
     * [column] is passed as a String, while the card and the board are identified by numbers.
     */
    suspend fun moveCard(owner: String, number: Long, card: Long, column: String)

    suspend fun runnerToken(): RunnerToken

    suspend fun organisation(name: String): Organisation

    /**
     * Gives the same [User] type as [user], but for a named account rather than the one the token
     * belongs to.
     */
    suspend fun account(name: String): User

    /**
     * This is the only call here whose result can be null, so callers must handle getting no
     * avatar back.
     */
    suspend fun avatar(name: String): Avatar?

    suspend fun authenticators(): List<Authenticator>

    /**
     * The new [publicKey] and the [code] are sent together in one call, which returns an
     * [Authenticator].
     */
    suspend fun addAuthenticator(publicKey: String, code: String): Authenticator

    /**
     * Takes no argument, so unlike [addAuthenticator] it cannot name which of the entries from
     * [authenticators] to remove.
     */
    suspend fun removeAuthenticator()

    /** The person's own sky. */
    suspend fun userSky(): UserSky

    /** A repository's sky. */
    suspend fun repoSky(owner: String, name: String): UserSky

    /**
     * [visibility] has no default, so every caller has to choose one explicitly.
     */
    suspend fun createRepository(owner: String, name: String, description: String, visibility: Visibility): Repository

    /** End this token's session. */
    suspend fun revokeToken()
}
