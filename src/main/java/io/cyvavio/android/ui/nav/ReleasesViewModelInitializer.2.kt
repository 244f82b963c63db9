package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.releases.ReleasesViewModel

/** Initializer for the (api, owner, name)-parameterised ReleasesViewModel. */
class ReleasesViewModelInitializer(
    private val api: HubApi, private val owner: String, private val name: String,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel = ReleasesViewModel(api, owner, name)
}
