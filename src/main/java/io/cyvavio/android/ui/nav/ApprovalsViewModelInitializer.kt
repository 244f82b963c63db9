/*
 * Builds an approvals view model from a captured HubApi and ignores the creation extras it is
 * invoked with.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras

import io.cyvavio.android.api.HubApi
import io.cyvavio.android.secondfactor.ApprovalsViewModel

// viewModel initializer for the approvals view model.
internal class ApprovalsViewModelInitializer(private val api: HubApi) : (CreationExtras) -> ApprovalsViewModel {
    /**
     * Each call returns a new instance.
     */
    override fun invoke(extras: CreationExtras): ApprovalsViewModel = ApprovalsViewModel(api)
}
