package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.flow.JobLogViewModel

internal class JobLogViewModelInitializer(
    private val api: HubApi,
    private val route: JobLogRoute,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel =
        JobLogViewModel(api, route.owner, route.name, route.number, route.job)
}
