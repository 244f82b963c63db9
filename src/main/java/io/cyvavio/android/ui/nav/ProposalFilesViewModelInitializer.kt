/*
 * Builds a ProposalFilesViewModel from a ProposalFilesRoute, passing its owner, name and number
 * with the shared HubApi on each invoke call.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalFilesViewModel

internal class ProposalFilesViewModelInitializer(
    private val api: HubApi,
    private val route: ProposalFilesRoute,
) : (CreationExtras) -> ProposalFilesViewModel {
    override fun invoke(extras: CreationExtras): ProposalFilesViewModel =
        ProposalFilesViewModel(api, route.owner, route.name, route.number)
}
