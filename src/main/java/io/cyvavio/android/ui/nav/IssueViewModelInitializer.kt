/*
 * Creates an IssueViewModel for the issue an IssueRoute identifies by owner, name and number,
 * together with the shared HubApi.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.issues.IssueViewModel

internal class IssueViewModelInitializer(
    private val api: HubApi,
    private val route: IssueRoute,
) : (CreationExtras) -> IssueViewModel {
    override fun invoke(extras: CreationExtras): IssueViewModel =
        IssueViewModel(api, route.owner, route.name, route.number)
}
