package io.cyvavio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.cyvavio.android.runner.PhoneRunner

/** Brings the phone's runner back after a reboot, if its owner left it on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) PhoneRunner.resume(context)
    }
}
