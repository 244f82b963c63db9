package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalsViewModel

internal class ProposalsViewModelInitializer(private val api: HubApi, private val route: IssuesRoute) :
    (CreationExtras) -> ViewModel {
    override fun invoke(initializer: CreationExtras): ViewModel = ProposalsViewModel(api, route.owner, route.name)
}
