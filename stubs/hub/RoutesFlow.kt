// The hub stand-in's flow routes: a repository's runs, one run with its jobs, re-running a run or one job,
// cancelling and expediting a run, approving or rejecting a job that waits for a person, a job's log, and the
// runs across the repositories a person sees. A daemon timer moves live runs on by themselves: the head of the
// queue starts once no started run has a job running or ready to run; a job whose dependencies passed runs,
// printing its script a line a tick, then passes, or fails when its script holds an error line (a re-run replays
// the same script: the same inputs give the same output).
package hub

import io.cyvavio.android.api.Expedited
import io.cyvavio.android.api.FlowJob
import io.cyvavio.android.api.FlowRun
import io.cyvavio.android.api.LogLine
import kotlin.concurrent.schedule
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** How often live runs move on. */
private const val TICK_MS = 500L

/** How many rows a page of the person's runs holds. */
private const val PAGE = 5

internal fun Hub.flowRoutes() {
    val runs = "api/v1/repos/{owner}/{name}/flow/runs"
    route("GET", runs) { ok(repo().runs.sortedByDescending { it.number }) }
    route("GET", "$runs/{number}") { ok(runOf(repo())) }
    route("GET", "$runs/{number}/jobs/{job}/log") {
        val repo = repo()
        val run = runOf(repo)
        val job = jobOf(run)
        val after = query["after"]?.toLongOrNull() ?: 0
        ok(repo.logs["${run.number}/${job.name}"].orEmpty().take(job.logLines.toInt()).filter { it.seq > after })
    }
    route("POST", "$runs/{number}/rerun") {
        write { repo, run ->
            if (run.live) throw Fail(409, "Conflict", "The run is still going.")
            // The jobs that did not pass go again, or all of them when all passed.
            val again = run.jobs.filter { it.status != "passed" }.ifEmpty { run.jobs }.map { it.name }.toSet()
            repo.update(run.number) { copy(jobs = jobs.map { if (it.name in again) it.reset() else it }) }
            hub.state.enqueue(repo, run.number)
        }
    }
    route("POST", "$runs/{number}/jobs/{job}/rerun") {
        write { repo, run ->
            val job = jobOf(run)
            if (job.live) throw Fail(409, "Conflict", "The job is still going.")
            // The job and everything that depends on it, however far down.
            val again = mutableSetOf(job.name)
            do {
                val next = run.jobs.filter { it.name !in again && it.dependsOn.any(again::contains) }
                again += next.map { it.name }
            } while (next.isNotEmpty())
            repo.update(run.number) { copy(jobs = jobs.map { if (it.name in again) it.reset() else it }) }
            if (!run.live) hub.state.enqueue(repo, run.number)
        }
    }
    route("POST", "$runs/{number}/cancel") {
        write { repo, run ->
            if (!run.live) throw Fail(409, "Conflict", "The run has finished.")
            val now = System.currentTimeMillis()
            repo.update(run.number) {
                copy(status = "cancelled", finishedMs = now, queuePosition = null, jobs = jobs.map {
                    when (it.status) {
                        "running" -> it.copy(status = "cancelled", finishedMs = now)
                        "queued" -> it.copy(status = "skipped", finishedMs = now)
                        else -> it
                    }
                })
            }
            hub.state.requeue(hub.state.queue())
        }
    }
    route("POST", "$runs/{number}/expedite") {
        need("repo:write")
        val repo = repo()
        val run = runOf(repo)
        if (body["reason"]?.jsonPrimitive?.content.isNullOrBlank()) throw Fail(422, "Unprocessable Entity", "Say why the run is urgent.")
        if (!run.live) throw Fail(409, "Conflict", "The run has finished.")
        // A queued run goes to the head of the queue; a running one is already ahead of everything queued.
        val (mine, others) = hub.state.queue().partition { it.first == repo && it.second.number == run.number }
        hub.state.requeue(mine + others)
        ok(Expedited(runOf(repo).queuePosition))
    }
    for (decision in listOf("approve", "reject")) route("POST", "$runs/{number}/jobs/{job}/$decision") {
        write { repo, run ->
            val job = jobOf(run)
            if (job.approval != "waiting") throw Fail(409, "Conflict", "The job ${job.name} is not waiting for a person.")
            repo.update(run.number) {
                copy(jobs = jobs.map {
                    when {
                        it.name != job.name -> it
                        decision == "approve" -> it.copy(approval = "approved")
                        else -> it.copy(approval = "rejected", status = "skipped", finishedMs = System.currentTimeMillis())
                    }
                })
            }
        }
    }
    route("GET", "api/v1/user/flow/runs") {
        val before = query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val rows = hub.state.repos.filter { it.visibleTo(me) }.flatMap { r -> r.runs.map { r.repository.slug to it } }
            .filter { it.second.createdMs < before }.sortedByDescending { it.second.createdMs }.take(PAGE)
        ok(rows.map { (slug, run) -> JsonObject(hubJson.encodeToJsonElement(FlowRun.serializer(), run).jsonObject + ("repository" to JsonPrimitive(slug))) })
    }
    timer.schedule(TICK_MS, TICK_MS) { synchronized(state) { if (state.runsMove) state.tick(System.currentTimeMillis()) } }
}

private fun Call.runOf(repo: Repo): FlowRun = repo.runs.find { it.number == number() } ?: notFound("run ${this["number"]}")

private fun Call.jobOf(run: FlowRun): FlowJob = run.jobs.find { it.name == this["job"] } ?: notFound("job ${this["job"]}")

/** A change to a run, for someone who may write; answers the run as it then is. */
private fun Call.write(change: (Repo, FlowRun) -> Unit): Reply {
    need("repo:write")
    val repo = repo()
    change(repo, runOf(repo))
    return ok(runOf(repo))
}

private fun Repo.update(number: Long, change: FlowRun.() -> FlowRun) {
    val i = runs.indexOfFirst { it.number == number }
    runs[i] = runs[i].change()
}

/** A job as before it ran; a gate that a person decided waits for one again. */
private fun FlowJob.reset() = copy(
    status = "queued", runner = "", exitCode = null, error = "", startedMs = null, finishedMs = null, logLines = 0,
    approval = if (approval.isEmpty()) "" else "waiting",
)

/** The queued runs across the hub, head first. */
private fun State.queue(): List<Pair<Repo, FlowRun>> =
    repos.flatMap { r -> r.runs.filter { it.queuePosition != null }.map { r to it } }.sortedBy { it.second.queuePosition }

/** Numbers the queue 1, 2, … in the given order. */
private fun State.requeue(order: List<Pair<Repo, FlowRun>>) =
    order.forEachIndexed { i, (repo, run) -> repo.update(run.number) { copy(queuePosition = i + 1L) } }

/** Puts a finished run back at the end of the queue. */
private fun State.enqueue(repo: Repo, number: Long) {
    repo.update(number) { copy(status = "queued", error = "", finishedMs = null, queuePosition = Long.MAX_VALUE) }
    requeue(queue())
}

private fun State.tick(now: Long) {
    // The runner is busy while a started run has a job running or ready to; one waiting for a person frees it.
    val busy = repos.any { r -> r.runs.any { run -> run.queuePosition == null && run.jobs.any { it.status == "running" || run.ready(it) } } }
    queue().firstOrNull()?.takeIf { !busy }?.let { (repo, head) ->
        repo.update(head.number) { copy(queuePosition = null) }
        requeue(queue())
    }
    for (repo in repos) for (run in repo.runs.toList()) if (run.live && run.queuePosition == null) repo.step(run, now)
}

/** One tick of a run: running jobs print a line or finish, queued ones start or are skipped. */
private fun Repo.step(run: FlowRun, now: Long) {
    val broken = setOf("failed", "error", "cancelled", "skipped")
    val jobs = run.jobs.map { job ->
        val deps = run.jobs.filter { it.name in job.dependsOn }
        when {
            job.status == "running" -> print(run, job, now)
            job.status != "queued" -> job
            deps.any { it.status in broken } -> job.copy(status = "skipped", finishedMs = now)
            run.ready(job) -> job.copy(status = "running", runner = "linux-1", startedMs = now, logLines = 0)
            else -> job
        }
    }
    val failed = jobs.filter { it.status == "failed" }
    val status = when {
        jobs.any { it.live } -> if (jobs.all { it.status == "queued" }) "queued" else "running"
        failed.isNotEmpty() -> "failed"
        else -> "passed"
    }
    update(run.number) {
        copy(jobs = jobs, status = status, finishedMs = now.takeIf { jobs.none { it.live } },
            error = failed.joinToString { "${it.name} failed" })
    }
}

/** A queued job that nothing holds back: its dependencies passed and no person is to decide. */
private fun FlowRun.ready(job: FlowJob) =
    job.status == "queued" && !job.waitsForPerson && jobs.filter { it.name in job.dependsOn }.all { it.status == "passed" }

/** The job prints its next line, or, its script done, passes or fails. */
private fun Repo.print(run: FlowRun, job: FlowJob, now: Long): FlowJob {
    val script = logs.getOrPut("${run.number}/${job.name}") { script(run, job) }
    val n = job.logLines.toInt()
    if (n < script.size) {
        script[n] = script[n].copy(t = now)
        return job.copy(logLines = n + 1L)
    }
    val error = script.firstOrNull { it.kind == 1 }
    return job.copy(status = if (error == null) "passed" else "failed", exitCode = if (error == null) 0 else 1,
        finishedMs = now, error = error?.text ?: "")
}

/** What a job that never ran prints: its command, then a line for each file of the run's bookmark. */
private fun Repo.script(run: FlowRun, job: FlowJob): MutableList<LogLine> {
    val files = trees[run.bookmark].orEmpty().keys.sorted()
    val text = listOf("$ ./${job.name}") + files.map { "${job.name}: $it" } + "${job.name}: ${files.size} files, done"
    return text.mapIndexed { i, line -> LogLine(i + 1L, 0, "stdout", line, if (i == 0) 3 else 0) }.toMutableList()
}
