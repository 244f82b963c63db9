/*
 * Builds a projects view model for the session's username, using the captured API.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.auth.Session
import io.cyvavio.android.ui.projects.ProjectsViewModel

internal class ProjectsViewModelInitializer(private val api: HubApi, private val session: Session) :
    (CreationExtras) -> ProjectsViewModel {
    /**
     * The username is read from the session each time this is invoked, not when the initializer is
     * constructed.
     */
    override fun invoke(extras: CreationExtras): ProjectsViewModel = ProjectsViewModel(api, session.username)
}
