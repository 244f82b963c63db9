/*
 * Builds a proposals view model for one repository, capturing the API, owner and name once.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalsViewModel

internal class ProposalsViewModelInitializer(private val api: HubApi, private val owner: String, private val name: String) :
    (CreationExtras) -> ProposalsViewModel {
    /**
     * Takes owner and name from an IssuesRoute, so proposals use the same repository arguments as
     * issues.
     */
    constructor(api: HubApi, route: IssuesRoute) : this(api, route.owner, route.name)
    override fun invoke(extras: CreationExtras): ProposalsViewModel = ProposalsViewModel(api, owner, name)
}
