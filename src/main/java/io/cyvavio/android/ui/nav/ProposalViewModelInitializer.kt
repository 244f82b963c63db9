/*
 * Creates a ProposalViewModel from a ProposalRoute's owner, name and number plus the HubApi; the
 * proposal files creator passes the same three values.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalViewModel

internal class ProposalViewModelInitializer(
    private val api: HubApi,
    private val route: ProposalRoute,
) : (CreationExtras) -> ProposalViewModel {
    override fun invoke(extras: CreationExtras): ProposalViewModel =
        ProposalViewModel(api, route.owner, route.name, route.number)
}
