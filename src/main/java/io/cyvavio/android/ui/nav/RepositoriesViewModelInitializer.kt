/*
 * Creates a RepositoriesViewModel from the HubApi and the username of a Session held by this
 * creator.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.auth.Session
import io.cyvavio.android.ui.repos.RepositoriesViewModel

internal class RepositoriesViewModelInitializer(
    private val api: HubApi,
    private val session: Session,
) : (CreationExtras) -> RepositoriesViewModel {
    /**
     * The username is taken from the session at each invoke, so it is the value the session holds
     * when the view model is made.
     */
    override fun invoke(extras: CreationExtras): RepositoriesViewModel =
        RepositoriesViewModel(api, session.username)
}
