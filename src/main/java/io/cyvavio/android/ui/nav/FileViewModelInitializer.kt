/*
 * Builds a FileViewModel for the file a FileRoute names, passing owner, name, ref and path in that
 * constructor order with the HubApi.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.code.FileViewModel

internal class FileViewModelInitializer(
    private val api: HubApi,
    private val route: FileRoute,
) : (CreationExtras) -> FileViewModel {
    override fun invoke(extras: CreationExtras): FileViewModel =
        FileViewModel(api, route.owner, route.name, route.ref, route.path)
}
