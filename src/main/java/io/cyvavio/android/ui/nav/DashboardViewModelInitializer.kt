/*
 * Creates a DashboardViewModel from the HubApi and the Session, handing over the whole Session
 * object rather than only its username as the repository creators do.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.auth.Session
import io.cyvavio.android.ui.dashboard.DashboardViewModel

internal class DashboardViewModelInitializer(
    private val api: HubApi,
    private val session: Session,
) : (CreationExtras) -> DashboardViewModel {
    override fun invoke(extras: CreationExtras): DashboardViewModel = DashboardViewModel(api, session)
}
