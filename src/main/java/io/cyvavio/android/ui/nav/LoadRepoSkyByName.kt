package io.cyvavio.android.ui.nav

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.backdrop.repoSkyOrNull

// Resolves a repo's sky by owner/name.
internal suspend fun loadRepoSkyByName(api: HubApi, owner: String, name: String) =
    repoSkyOrNull(api, owner, name)
