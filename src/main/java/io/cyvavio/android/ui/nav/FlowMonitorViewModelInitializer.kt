/*
 * Supplies a FlowMonitorViewModel creation function that needs only the HubApi; each invoke call
 * constructs a new instance.
 */
package io.cyvavio.android.ui.nav

import androidx.lifecycle.viewmodel.CreationExtras
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.ui.flow.FlowMonitorViewModel

internal class FlowMonitorViewModelInitializer(
    private val api: HubApi,
) : (CreationExtras) -> FlowMonitorViewModel {
    override fun invoke(extras: CreationExtras): FlowMonitorViewModel = FlowMonitorViewModel(api)
}
