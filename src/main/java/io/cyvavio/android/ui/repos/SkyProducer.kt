package io.cyvavio.android.ui.repos

import androidx.compose.runtime.ProduceStateScope
import io.cyvavio.android.api.UserSky

/** Sets the state to the sky [loadSky] loads, or to null when there is no [loadSky]. */
internal suspend fun ProduceStateScope<UserSky?>.produceSky(
    loadSky: (suspend () -> UserSky)?,
) {
    // When loadSky throws, value stays unassigned and the exception leaves produceSky.
    value = loadSky?.invoke()
}
