/*
 * Builds a HistoryViewModel from a HistoryRoute, passing owner, name, ref and path with the
 * HubApi, in the same order the file creator uses.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.code.HistoryViewModel

internal class HistoryViewModelInitializer(
    private val api: HubApi,
    private val route: HistoryRoute,
) : (CreationExtras) -> HistoryViewModel {
    override fun invoke(extras: CreationExtras): HistoryViewModel =
        HistoryViewModel(api, route.owner, route.name, route.ref, route.path)
}
