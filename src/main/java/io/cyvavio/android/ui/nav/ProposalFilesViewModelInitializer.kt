package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalFilesViewModel

internal class ProposalFilesViewModelInitializer(
    private val api: HubApi,
    private val route: ProposalFilesRoute,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel =
        ProposalFilesViewModel(api, route.owner, route.name, route.number)
}
