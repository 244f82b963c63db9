/*
 * Builds a RunViewModel from a RunRoute, passing its owner, name and number with the shared HubApi
 * on each invoke call.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.flow.RunViewModel

internal class RunViewModelInitializer(
    private val api: HubApi,
    private val route: RunRoute,
) : (CreationExtras) -> RunViewModel {
    override fun invoke(extras: CreationExtras): RunViewModel =
        RunViewModel(api, route.owner, route.name, route.number)
}
