package io.cyvavio.android.ui.backdrop

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.UserSky
import java.util.concurrent.CancellationException
import uniffi.rust_core.Backdrop
import uniffi.rust_core.SkyEvent

/** Converts the sky's raw event rows into engine events: repo index, kind,
 * age in days and a weight clamped to 1..10000. Malformed rows are dropped. */
fun skyEvents(sky: UserSky): List<SkyEvent> = sky.events.mapNotNull { e ->
    if (e.size < 4) return@mapNotNull null
    // The size is a Long so the range check compares directly with the Long row fields.
    val size = sky.repos.size.toLong()
    // Drop rows whose repo index or kind is out of range; kinds are 0 until 5.
    if (e[0] !in 0 until size || e[1] !in 0 until 5) return@mapNotNull null
    SkyEvent(
        e[0].toInt().toUInt(),
        e[1].toInt().toUInt(),
        ((sky.now - e[2]).coerceAtLeast(0) / 86_400_000.0).toFloat(),
        e[3].coerceIn(1, 10_000).toInt().toUInt(),
    )
}

/** The sky scene for [sky], or the drifting scene when there is no sky or it
 * has no repositories. */
fun skyScene(sky: UserSky?, still: Boolean): Backdrop =
    if (sky == null || sky.repos.isEmpty()) Backdrop.adrift(still)
    else Backdrop.sky(sky.repos, skyEvents(sky), 0f, 0f, still)

/** One repository's sky, or `null` if loading it fails. Cancellation is
 * rethrown. */
suspend fun repoSkyOrNull(api: HubApi, owner: String, name: String): UserSky? =
    try {
        api.repoSky(owner, name)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
