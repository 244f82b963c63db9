// Stand-in for Google Play services' Task (Google's Maven only), as far as the push token needs: a finished task.
package com.google.android.gms.tasks

class Task<T> private constructor(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    companion object {
        internal fun <T> done(result: T) = Task(result, null)
    }
}
