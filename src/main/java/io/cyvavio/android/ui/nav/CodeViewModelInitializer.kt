package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.code.CodeViewModel

// viewModel initializers for the tab view models, keyed by their route args.
internal class CodeViewModelInitializer(private val api: HubApi, private val route: IssuesRoute) :
    (CreationExtras) -> ViewModel {
    override fun invoke(initializer: CreationExtras): ViewModel = CodeViewModel(api, route.owner, route.name)
}
