package io.cyvavio.android.ui.repos

import androidx.compose.runtime.ProduceStateScope
import io.cyvavio.android.api.UserSky

/** Body of the `produceState` initializer for the sky of the repository screen. */
internal suspend fun ProduceStateScope<UserSky?>.produceSky(
    loadSky: (suspend () -> UserSky)?,
) {
    value = loadSky?.invoke()
}
