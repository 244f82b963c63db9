// Stand-in for kotlinx-coroutines-play-services' Task.await (it needs Play services' Task, Google's Maven only).
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

@Suppress("UNCHECKED_CAST")
suspend fun <T> Task<T>.await(): T = if (isSuccessful) result as T else throw exception!!
