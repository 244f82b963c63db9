package io.cyvavio.android.runner

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.glance.appwidget.updateAll
import io.cyvavio.android.MainActivity
import io.cyvavio.android.R
import io.cyvavio.android.widget.HubWidget
import kotlinx.coroutines.runBlocking
import uniffi.rust_core.runnerRunning
import uniffi.rust_core.runnerServe
import uniffi.rust_core.runnerStop

/** Foreground service that runs the Rust runner and hands jobs back when
 * charging, heat or the network say so. */
class RunnerService : Service() {

    private companion object {
        const val CHANNEL = "runner"
        const val NOTIFICATION = 8
    }

    /** The thread serving the runner, or null while it is not serving. */
    @Volatile
    private var serving: Thread? = null

    /** Whether the receiver and listeners are registered; done once per service. */
    private var watching = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android 14 requires a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION, notification("Starting"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION, notification("Starting"))
        }

        // onStartCommand runs on every start request, so this keeps the receiver and listeners
        // from being registered twice.
        if (!watching) {
            watching = true
            // ACTION_BATTERY_CHANGED is sticky, so its current value arrives right after
            // registering and the heat check runs at once.
            registerReceiver(power, IntentFilter().apply {
                addAction(Intent.ACTION_POWER_DISCONNECTED)
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_BATTERY_CHANGED)
            })
            watchNetwork()
            // Thermal status changes come through a separate listener.
            getSystemService(PowerManager::class.java)
                ?.addThermalStatusListener(thermal)
        }

        serveIfAllowed()
        // If the system kills the service, it is not restarted; the app has to start it again.
        return START_NOT_STICKY
    }

    private val power = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_POWER_DISCONNECTED -> {
                    PhoneRunner.leave("taken off charge", 60)
                    notify("Leaving: taken off charge")
                }

                Intent.ACTION_POWER_CONNECTED -> serveIfAllowed()

                // Leaves while the battery is too warm, serves again once it has cooled.
                Intent.ACTION_BATTERY_CHANGED -> {
                    // Int.MIN_VALUE marks a missing extra, which becomes null rather than a
                    // reading.
                    val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                        .takeIf { it != Int.MIN_VALUE }
                    // THERMAL_STATUS_NONE is passed so only the battery temperature decides here;
                    // the thermal listener covers the phone's status.
                    val why = PhoneRunner.tooWarm(PowerManager.THERMAL_STATUS_NONE, temperature)
                    // Battery broadcasts come often, so leaving happens only from Running and
                    // serving again only from Waiting, not on every update.
                    if (why != null && PhoneRunner.state.value == PhoneRunner.State.Running) {
                        PhoneRunner.leave(why, 60)
                        notify("Resting: $why")
                    } else if (why == null && PhoneRunner.state.value is PhoneRunner.State.Waiting) {
                        serveIfAllowed()
                    }
                }
            }
        }
    }

    /** Leaves while the phone reports a thermal status that is too warm;
     * otherwise tries to serve again. */
    private val thermal = PowerManager.OnThermalStatusChangedListener { status ->
        val why = PhoneRunner.tooWarm(status, null)
        if (why != null) {
            PhoneRunner.leave(why, 60)
            notify("Resting: $why")
        } else {
            serveIfAllowed()
        }
    }

    @Synchronized
    private fun serveIfAllowed() {
        // A non-null thread means a runner already serves. This method and served are synchronized
        // because the receiver, the listeners and the runner thread can all call them.
        if (serving != null) return

        PhoneRunner.blockedBy(this)?.let {
            PhoneRunner.set(PhoneRunner.State.Waiting(it))
            notify("Waiting: $it")
            return
        }

        val home = PhoneRunner.home(this).path
        PhoneRunner.set(PhoneRunner.State.Running)
        notify(PhoneRunner.jobsLine(emptyList()))

        // served runs on this thread after runnerServe returns, and it clears serving before
        // deciding whether to serve again.
        serving = Thread {
            // Returns when the runner stops; a failure becomes the reason shown.
            val failure: String? = try {
                runnerServe(home)
                null
            } catch (e: Exception) {
                e.message ?: "the runner stopped"
            }
            served(failure)
        }.apply {
            name = "oxygenflow-runner"
            start()
        }
        // Once serving is set, or the watcher would find nothing served and end at once.
        watchJobs()
    }

    /** Polls the runner's running jobs every few seconds, while the runner it
     * was started for serves, and mirrors them into PhoneRunner, the widget
     * and the notification. */
    private fun watchJobs() {
        val runner = serving
        Thread {
            var last: List<String>? = null
            // Compared by identity, so this loop ends once served clears serving or a newer runner
            // replaces it. Each runner then has at most one watcher.
            while (serving === runner) {
                val running = runnerRunning()
                // Redraws only when the job list changes, not on every three-second poll.
                if (running != last) {
                    last = running
                    PhoneRunner.setJobs(running)
                    refreshWidget()
                    // Only while running; a waiting or resting line stays in place.
                    if (PhoneRunner.state.value == PhoneRunner.State.Running) {
                        notify(PhoneRunner.jobsLine(running))
                    }
                }
                Thread.sleep(3_000)
            }
            // Clears the jobs after the runner ends so the widget does not keep showing them.
            PhoneRunner.setJobs(emptyList())
            refreshWidget()
        }.apply { name = "oxygenflow-runner-jobs"; isDaemon = true }.start()
    }

    /** Redraws the home screen widget; best effort, a failure here must not
     * stop the runner. */
    private fun refreshWidget() {
        // runBlocking blocks the caller, which is the watcher thread.
        runCatching { runBlocking { HubWidget().updateAll(this@RunnerService) } }
    }

    /** The runner stopped: report the failure, or serve again if still wanted. */
    @Synchronized
    private fun served(failure: String?) {
        // Cleared first so serveIfAllowed below can start a new runner and the old watcher loop
        // ends.
        serving = null
        if (failure != null) {
            PhoneRunner.set(PhoneRunner.State.Failed(failure))
            stopSelf()
            return
        }

        if (PhoneRunner.wanted(this)) {
            serveIfAllowed()
        } else {
            PhoneRunner.set(PhoneRunner.State.Stopped)
            stopSelf()
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** Hands the job back when the default network is lost or becomes metered,
     * and serves again once it is unmetered. */
    private fun watchNetwork() {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // Leaves only if blockedBy now gives a reason; otherwise losing this network is
                // ignored.
                if (PhoneRunner.blockedBy(this@RunnerService) != null) {
                    PhoneRunner.leave("off Wi-Fi")
                    notify("Off Wi-Fi: handing its job back")
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // This callback fires repeatedly; serveIfAllowed returns at once if a runner is
                // already serving.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    serveIfAllowed()
                } else {
                    PhoneRunner.leave("on a metered network")
                    notify("On a metered network: handing its job back")
                }
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    override fun onDestroy() {
        runCatching { unregisterReceiver(power) }
        runCatching {
            getSystemService(PowerManager::class.java)
                ?.removeThermalStatusListener(thermal)
        }
        networkCallback?.let {
            runCatching {
                getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(it)
            }
        }
        // Stop the runner only if it is serving.
        if (synchronized(this) { serving } != null) runnerStop()
        super.onDestroy()
    }

    private fun notify(text: String) {
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION, notification(text))
    }

    private fun notification(text: String): Notification {
        // Creating a channel that already exists does not reset it, so this is repeated for every
        // notification.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "OxygenFlow runner", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "While this phone runs OxygenFlow jobs" }
        )

        // Opens the app; nothing needs to write into it, so it is immutable.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("OxygenFlow runner")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}
