package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalViewModel

internal class ProposalViewModelInitializer(
    private val api: HubApi,
    private val route: ProposalRoute,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel =
        ProposalViewModel(api, route.owner, route.name, route.number)
}
