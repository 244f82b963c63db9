package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.proposals.ProposalsViewModel

/** Initializer for the (api, owner, name)-parameterised ProposalsViewModel. */
class ProposalsViewModelInitializer(
    private val api: HubApi, private val owner: String, private val name: String,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel = ProposalsViewModel(api, owner, name)
}
