package io.cyvavio.android.update

import androidx.compose.runtime.ProduceStateScope
import io.cyvavio.android.api.HubApi

/** Compares the installed version to the latest published release; a failed check leaves the value unchanged. */
internal suspend fun ProduceStateScope<Update?>.checkForUpdates(api: HubApi, installed: String) {
    // Only a thrown failure keeps the old value; a successful null result still overwrites it.
    runCatching { updateFrom(api.releases(APP_OWNER, APP_REPO), installed) }
        .onSuccess { value = it }
}
