/*
 * Builds an owner view model from the API and the name carried by an owner route.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.owners.OwnerViewModel

internal class OwnerViewModelInitializer(private val api: HubApi, private val route: OwnerRoute) :
    (CreationExtras) -> OwnerViewModel {
    /**
     * Reads route.name on each call; the extras are unused.
     */
    override fun invoke(extras: CreationExtras): OwnerViewModel = OwnerViewModel(api, route.name)
}
