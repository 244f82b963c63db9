/*
 * Creates a NewIssueViewModel from the HubApi and the owner and name of a NewIssueRoute,
 * constructing a new instance on each invoke call.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.issues.NewIssueViewModel

internal class NewIssueViewModelInitializer(
    private val api: HubApi,
    private val route: NewIssueRoute,
) : (CreationExtras) -> NewIssueViewModel {
    override fun invoke(extras: CreationExtras): NewIssueViewModel =
        NewIssueViewModel(api, route.owner, route.name)
}
