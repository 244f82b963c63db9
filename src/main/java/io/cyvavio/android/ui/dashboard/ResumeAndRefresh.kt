/*
 * Calls the view model's resumed handler first, then invokes the supplied inbox refresh callback.
 */
package io.cyvavio.android.ui.dashboard

internal fun resumeAndRefresh(vm: DashboardViewModel, onRefreshInbox: () -> Unit) {
    vm.resumed()
    onRefreshInbox()
}
