package io.cyvavio.android.ui.dashboard

import androidx.lifecycle.ViewModel
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.auth.Session
import io.cyvavio.android.ui.common.Load
import io.cyvavio.android.ui.common.load
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Profile, what awaits the user, owned work and a greeting, drawn together once. */
class DashboardViewModel(
    internal val api: HubApi,
    internal val session: Session,
    private val hourOfDay: () -> Int = { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) },
) : ViewModel() {

    private val _state = MutableStateFlow<Load<Dashboard>>(Load.Loading)
    val state: StateFlow<Load<Dashboard>> = _state.asStateFlow()

    private var job: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        job = load(_state, job) { fetch() }
    }

    fun resumed() {
        // A resume while a load is still running starts no second one.
        if (_state.value !is Load.Loading) refresh()
    }

    /**
     * One round of requests in, one dashboard out. Everything after the gathering is
     * arithmetic on the answers: who owns what, and the words of the greeting.
     */
    private suspend fun fetch(): Dashboard = coroutineScope {
        val profile = async { fetchUser(this@DashboardViewModel) }
        val proposals = async { fetchProposals(this@DashboardViewModel) }
        // Assigned issues are optional: a failure leaves them empty, cancellation still propagates.
        val assigned = async {
            try {
                api.userIssues()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        val sky = async { fetchSky(this@DashboardViewModel) }
        val avatar = async { fetchAvatar(this@DashboardViewModel) }

        // This runs in the scope itself, so a failure here fails the whole dashboard and cancels
        // the other requests.
        val list = api.repositories()
        // Ownership is matched against the profile's username when the profile loaded, otherwise
        // against the session's username.
        val who = profile.await()?.username ?: session.username
        val owned = list.filter { it.owner == who }
        // With no owned repositories, recent shows the newest of all repositories, while
        // recentAreYours is false and repositoryCount stays 0.
        val own = owned.ifEmpty { list }

        Dashboard(
            greeting = greeting(hourOfDay(), profile.await()?.shownName ?: session.username),
            user = profile.await(),
            avatar = avatar.await(),
            username = who,
            proposals = proposals.await(),
            assigned = assigned.await(),
            recent = own.sortedWith(RepositoryUpdatedDescending()).take(RECENT),
            recentAreYours = owned.isNotEmpty(),
            repositoryCount = owned.size,
            sky = sky.await(),
        )
    }

    companion object {
        const val RECENT = 5

        /** Hours 5 to 11 are morning, 12 to 17 afternoon, every other hour evening. */
        fun greeting(hour: Int, name: String): String {
            // Hour 4 falls through to "Good evening"; hour 12 with name "Ada" gives "Good
            // afternoon, Ada".
            val part = when (hour) {
                in 5..11 -> "Good morning"
                in 12..17 -> "Good afternoon"
                else -> "Good evening"
            }
            return "$part, $name"
        }
    }
}
