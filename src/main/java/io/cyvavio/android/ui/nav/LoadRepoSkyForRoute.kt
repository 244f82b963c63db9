package io.cyvavio.android.ui.nav

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.backdrop.repoSkyOrNull

// Resolves a repo's sky for the issues route.
internal suspend fun loadRepoSkyForRoute(api: HubApi, route: IssuesRoute) =
    repoSkyOrNull(api, route.owner, route.name)
