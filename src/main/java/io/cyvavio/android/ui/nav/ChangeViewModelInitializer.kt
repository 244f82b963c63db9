/*
 * Turns a ChangeRoute into a ChangeViewModel creator, passing the route's owner, name and hash
 * unchanged along with the shared HubApi.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.code.ChangeViewModel

internal class ChangeViewModelInitializer(
    private val api: HubApi,
    private val route: ChangeRoute,
) : (CreationExtras) -> ChangeViewModel {
    override fun invoke(extras: CreationExtras): ChangeViewModel =
        ChangeViewModel(api, route.owner, route.name, route.hash)
}
