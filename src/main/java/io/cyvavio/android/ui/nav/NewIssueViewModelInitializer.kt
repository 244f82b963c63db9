package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.issues.NewIssueViewModel

internal class NewIssueViewModelInitializer(
    private val api: HubApi,
    private val route: NewIssueRoute,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel =
        NewIssueViewModel(api, route.owner, route.name)
}
