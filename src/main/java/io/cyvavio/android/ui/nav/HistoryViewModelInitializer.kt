package io.cyvavio.android.ui.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.code.HistoryViewModel

internal class HistoryViewModelInitializer(
    private val api: HubApi,
    private val route: HistoryRoute,
) : (CreationExtras) -> ViewModel {
    override fun invoke(extras: CreationExtras): ViewModel =
        HistoryViewModel(api, route.owner, route.name, route.ref, route.path)
}
