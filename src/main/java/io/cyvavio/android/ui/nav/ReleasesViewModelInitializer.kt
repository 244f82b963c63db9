/*
 * Builds a releases view model for a single repository, named by owner and name.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.releases.ReleasesViewModel

internal class ReleasesViewModelInitializer(private val api: HubApi, private val owner: String, private val name: String) :
    (CreationExtras) -> ReleasesViewModel {
    /**
     * Reuses IssuesRoute to supply owner and name; the route itself is not stored.
     */
    constructor(api: HubApi, route: IssuesRoute) : this(api, route.owner, route.name)
    override fun invoke(extras: CreationExtras): ReleasesViewModel = ReleasesViewModel(api, owner, name)
}
