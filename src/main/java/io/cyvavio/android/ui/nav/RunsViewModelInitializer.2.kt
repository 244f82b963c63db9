package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.flow.RunsViewModel

class RunsViewModelInitializer(
    private val api: HubApi, private val owner: String, private val name: String,
) : (CreationExtras) -> ViewModel {
    override fun invoke(initializer: CreationExtras): ViewModel = RunsViewModel(api, owner, name)
}
