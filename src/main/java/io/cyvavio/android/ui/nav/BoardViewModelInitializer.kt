/*
 * Supplies a BoardViewModel creation function from the HubApi and a BoardRoute's owner and number,
 * which are read again on each invoke call.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.projects.BoardViewModel

internal class BoardViewModelInitializer(
    private val api: HubApi,
    private val route: BoardRoute,
) : (CreationExtras) -> BoardViewModel {
    override fun invoke(extras: CreationExtras): BoardViewModel =
        BoardViewModel(api, route.owner, route.number)
}
