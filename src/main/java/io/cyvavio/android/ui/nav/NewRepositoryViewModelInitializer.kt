/*
 * Creates a NewRepositoryViewModel from the HubApi and the username of a Session held by this
 * creator.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.auth.Session
import io.cyvavio.android.ui.repos.NewRepositoryViewModel

internal class NewRepositoryViewModelInitializer(
    private val api: HubApi,
    private val session: Session,
) : (CreationExtras) -> NewRepositoryViewModel {
    /**
     * The username is read from the session when invoke runs, not when this creator is
     * constructed.
     */
    override fun invoke(extras: CreationExtras): NewRepositoryViewModel =
        NewRepositoryViewModel(api, session.username)
}
