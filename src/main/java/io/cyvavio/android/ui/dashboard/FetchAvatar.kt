package io.cyvavio.android.ui.dashboard

import io.cyvavio.android.ui.common.Avatars

/** Loads the avatar of the session's user. */
suspend fun fetchAvatar(model: DashboardViewModel) =
    Avatars.load(model.api, model.session.username)
