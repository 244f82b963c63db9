/*
 * Builds a JobLogViewModel from a JobLogRoute, passing its owner, name, number and job together
 * with the HubApi on each invoke call.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.flow.JobLogViewModel

internal class JobLogViewModelInitializer(
    private val api: HubApi,
    private val route: JobLogRoute,
) : (CreationExtras) -> JobLogViewModel {
    override fun invoke(extras: CreationExtras): JobLogViewModel =
        JobLogViewModel(api, route.owner, route.name, route.number, route.job)
}
