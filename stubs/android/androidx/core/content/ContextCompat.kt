// Stand-in for androidx.core's ContextCompat (Google's Maven only): on the SDKs the app runs on, both calls are
// the platform's own.
package androidx.core.content

import android.content.Context
import android.content.Intent

object ContextCompat {
    @JvmStatic fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    @JvmStatic fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
