package io.cyvavio.android.ui.nav

import androidx.navigation.NavHostController

// Navigates to a pending target with singleTop and reports it opened; a null target is a no-op.
internal fun openAndNavigate(open: Any?, nav: NavHostController, onOpened: () -> Unit) {
    if (open != null) {
        // singleTop avoids stacking a second copy when the target is already on top.
        nav.navigate(open) { launchSingleTop = true }
        onOpened()
    }
}
