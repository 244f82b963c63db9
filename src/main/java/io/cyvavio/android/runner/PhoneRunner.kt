package io.cyvavio.android.runner

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import io.cyvavio.android.api.HubApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import uniffi.rust_core.runnerIsRegistered
import uniffi.rust_core.runnerLeave
import uniffi.rust_core.runnerRegister
import uniffi.rust_core.runnerStop

/**
 * Owns the on-device WASM runner's user-visible state.
 *
 * The runner itself runs in the Rust core, inside the app process; this is the UI's handle on it. Enrolment
 * is recorded by the Rust core, so [refresh] recovers the right state after the app restarts.
 *
 * [blockedBy] reports why the phone should not run jobs right now: not on charge, too warm (see [tooWarm]),
 * or not on an unmetered network.
 *
 * [RunnerService] keeps the process in the foreground for the run; [start] is the one place that service is
 * started from, so the UI button and [resume] after a reboot go through the same door. The owner's wish to
 * have the runner running is kept in the `runner.wanted` preference.
 */
object PhoneRunner {
    /** The maximum battery temperature the runner will run at, in tenths of a degree (400 == 40.0 C). */
    const val MAX_BATTERY_TENTHS = 400

    sealed interface State {
        data object Unregistered : State
        data object Stopped : State
        data class Waiting(val why: String) : State
        data class Draining(val why: String) : State

        /** Leaving the hub, giving it [noticeSecs] of notice. */
        data class Leaving(val why: String, val noticeSecs: Long = 0L) : State
        data object Running : State
        data class Failed(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Unregistered)
    val state: StateFlow<State> = _state.asStateFlow()

    /** The jobs the runner is currently running. */
    private val _jobs = MutableStateFlow<List<String>>(emptyList())
    val jobs: StateFlow<List<String>> = _jobs.asStateFlow()

    internal fun setJobs(jobs: List<String>) {
        _jobs.value = jobs
    }

    /** A one-line summary of [jobs] for display. */
    fun jobsLine(jobs: List<String>): String = when (jobs.size) {
        0 -> "Waiting for WASM jobs, on charge and Wi-Fi"
        1 -> "Running ${jobs[0]}"
        else -> "Running ${jobs.size} jobs: ${jobs.joinToString(", ")}"
    }

    internal fun set(state: State) {
        _state.value = state
    }

    /** The app's internal runner directory, created if missing. */
    fun home(context: Context): File = File(context.filesDir, "flow").apply { mkdirs() }

    /** Re-read enrolment from disk to restore state after an app restart. */
    fun refresh(context: Context) {
        // Running, Draining and Leaving exist only in this process, and enrolment on disk cannot
        // tell them apart from Stopped, so re-reading here would overwrite a live run.
        if (_state.value is State.Running || _state.value is State.Draining || _state.value is State.Leaving) return
        val enrolled = runnerIsRegistered(home(context).path)
        _state.value = when {
            !enrolled -> State.Unregistered
            // An enrolled runner that is waiting or failed keeps its state, so the reason shown to
            // the owner is not replaced by Stopped.
            _state.value is State.Waiting || _state.value is State.Failed -> _state.value
            else -> State.Stopped
        }
    }

    /** A safe runner name derived from the device model. */
    fun name(): String {
        // Runs of anything outside a-z and 0-9 become one dash, with edge dashes trimmed: "Pixel 7
        // Pro" gives "android-pixel-7-pro"; a model with no such characters gives "android-phone".
        val slug = Build.MODEL.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        return "android-" + slug.ifEmpty { "phone" }
    }

    /**
     * Enrol this phone as a runner on [hub], using a runner token obtained through the signed-in user's [api],
     * and return what the Rust core reports for the registration.
     */
    suspend fun register(context: Context, api: HubApi, hub: String): String {
        // If minting the token throws, the state is left unchanged.
        val minted = api.runnerToken()
        val commitment = withContext(Dispatchers.IO) {
            runnerRegister(home(context).path, hub, minted.token, name())
        }
        // Registration only enrols the phone; running is started separately through start.
        _state.value = State.Stopped
        return commitment
    }

    /** Why the runner may not run right now, or null when it may. */
    fun blockedBy(context: Context): String? {
        val battery = context.getSystemService(BatteryManager::class.java)
        // Without a BatteryManager the charge check is skipped rather than blocking.
        if (battery != null && !battery.isCharging) {
            return "the phone is not on charge"
        }
        // The battery temperature comes from the sticky battery broadcast, in tenths of a degree.
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Int.MIN_VALUE marks a missing temperature extra; it becomes null, and tooWarm then
        // judges by thermal status alone.
        val batteryTenths = status?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?.takeIf { it != Int.MIN_VALUE }
        // Without a PowerManager the status counts as NONE, which never blocks.
        val thermalStatus = context.getSystemService(PowerManager::class.java)?.currentThermalStatus
            ?: PowerManager.THERMAL_STATUS_NONE
        tooWarm(thermalStatus, batteryTenths)?.let { return it }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
        // No active network or no capabilities counts as metered, so the runner is blocked.
        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return null
        }
        return "the phone is not on Wi-Fi (or another unmetered network)"
    }

    /**
     * Why the phone is too warm to run, or null when it is not: a thermal status of
     * [PowerManager.THERMAL_STATUS_MODERATE] or above means the system is throttling it,
     * and the battery must not be above [MAX_BATTERY_TENTHS].
     */
    fun tooWarm(thermalStatus: Int, batteryTenths: Int?): String? = when {
        // Thermal status is checked before battery temperature, so its message wins when both
        // apply.
        thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE ->
            "the phone is warm (the system is throttling it)"
        batteryTenths != null && batteryTenths > MAX_BATTERY_TENTHS ->
            "the battery is warm (${batteryTenths / 10}.${batteryTenths % 10} °C, above 40 °C)"
        else -> null
    }

    /**
     * Enable the runner: record that the owner wants it running, then start [RunnerService] to run it. The
     * wish is kept as a preference so [resume] can bring the runner back after a reboot.
     */
    fun start(context: Context) {
        // The wish is recorded before the service starts, so resume after a reboot sees it even if
        // this run ends early.
        context.prefs().edit().putBoolean(WANTED, true).apply()
        ContextCompat.startForegroundService(context, Intent(context, RunnerService::class.java))
    }

    /**
     * The owner turned the runner off. Clearing the preference keeps [resume] from bringing it back; then a
     * waiting runner's service is stopped, and anything else is drained.
     */
    fun stopByOwner(context: Context) {
        context.prefs().edit().putBoolean(WANTED, false).apply()
        // A waiting runner has no work to drain, so its service goes straight away.
        if (_state.value is State.Waiting) {
            context.stopService(Intent(context, RunnerService::class.java))
            _state.value = State.Stopped
        } else {
            drain("stopped by you")
        }
    }

    /** Stop the running thread without clearing enrolment, so [start] resumes it. */
    fun drain(why: String) {
        // Only a running runner is drained; from any other state this is a no-op, and stopByOwner
        // then only clears the preference.
        if (_state.value == State.Running) {
            _state.value = State.Draining(why)
            runnerStop()
        }
    }

    /** Have a running or draining runner leave the hub, giving it [noticeSecs] of notice. */
    fun leave(why: String, noticeSecs: Long = 0L) {
        val current = _state.value
        // Leaving is only reachable from Running or Draining; other states are left as they are.
        if (current != State.Running && current !is State.Draining) return
        _state.value = State.Leaving(why, noticeSecs)
        runnerLeave(why, noticeSecs.toULong())
    }

    /**
     * Whether the runner is wanted to be running, so it can be restarted after a reboot. Cleared by
     * [stopByOwner], so turning it off is not undone by the next boot.
     */
    fun wanted(context: Context) = context.prefs().getBoolean(WANTED, false)

    /** Start the runner again if the owner wants it running and this phone is enrolled. */
    fun resume(context: Context) {
        // Both are required: a runner that is wanted but no longer enrolled is not restarted.
        if (context.prefs().getBoolean(WANTED, false) && runnerIsRegistered(home(context).path)) {
            start(context)
        }
    }

    private fun Context.prefs() = getSharedPreferences("runner", Context.MODE_PRIVATE)

    private const val WANTED = "runner.wanted"
}
