package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.code.CodeViewModel

// viewModel initializers for the tab view models, keyed by their route args.
internal class CodeViewModelInitializer(private val api: HubApi, private val owner: String, private val name: String) :
    (CreationExtras) -> CodeViewModel {
    /**
     * Accepts an IssuesRoute, so the code tab reuses the issues route's owner and name.
     */
    constructor(api: HubApi, route: IssuesRoute) : this(api, route.owner, route.name)
    override fun invoke(extras: CreationExtras): CodeViewModel = CodeViewModel(api, owner, name)
}
