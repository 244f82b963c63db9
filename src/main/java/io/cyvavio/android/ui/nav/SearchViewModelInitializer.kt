/*
 * Supplies a SearchViewModel creation function; the view model receives only the HubApi, with no
 * route or session values.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.releases.SearchViewModel

internal class SearchViewModelInitializer(
    private val api: HubApi,
) : (CreationExtras) -> SearchViewModel {
    override fun invoke(extras: CreationExtras): SearchViewModel = SearchViewModel(api)
}
