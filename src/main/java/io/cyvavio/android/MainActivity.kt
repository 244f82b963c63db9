/*
 * Hosts the whole app in one Compose tree driven by the session flow: with no session or no API it
 * shows the sign-in, otherwise the signed-in screens under a view-model store tied to that
 * session. A widget tap's route waits in pending, whether it came from the launching intent or a
 * later one, until the navigation host clears it through onOpened.
 */
package io.cyvavio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.cyvavio.android.secondfactor.ApprovalSheet
import io.cyvavio.android.ui.nav.AppNav
import io.cyvavio.android.ui.nav.ApprovalsViewModelInitializer
import io.cyvavio.android.ui.nav.refreshPhoneKey
import io.cyvavio.android.ui.signin.SignInScreen
import io.cyvavio.android.ui.signin.SignInViewModel
import io.cyvavio.android.ui.theme.CyvaVioTheme
import io.cyvavio.android.widget.WidgetTaps

/**
 * The app's one activity: the sign-in while no session is held, the app once one is. The screen a
 * widget tap asks for is kept until the app has opened it, across the sign-in.
 */
class MainActivity : ComponentActivity() {
    /** A widget tap's route, until the navigation host opens it. */
    private var pending by mutableStateOf<Any?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start reads the launching intent; a recreated activity still holds that
        // same intent, and reading it again would reopen a screen already handled.
        if (savedInstanceState == null) pending = WidgetTaps.route(intent)
        val container = (application as CyvaVioApp).container
        setContent {
            CyvaVioTheme {
                val session by container.sessions.session.collectAsStateWithLifecycle()
                // Copied to a local so the null check below can smart-cast it, which a delegated
                // property does not allow.
                val current = session
                val api = container.sessions.api()
                // Both must be present; a session without an API still shows the sign-in.
                if (current == null || api == null) {
                    SignInScreen(viewModel {
                        SignInViewModel(container.sessions, container.authFor, container.clientName, container.defaultHub)
                    })
                } else key(current) {
                    // The signed-in app's view models live as long as its session.
                    val store = remember { ViewModelStore() }
                    // Clearing the store when this branch leaves the composition, on sign-out or
                    // on a new session through key(current), drops every view model made for the
                    // old session.
                    DisposableEffect(store) { onDispose { store.clear() } }
                    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = store } }
                    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                        // Runs once each time a session's screens enter the composition.
                        LaunchedEffect(Unit) { refreshPhoneKey() }
                        AppNav(current, api, container.sessions, pending, onOpened = { pending = null })
                        ApprovalSheet(viewModel(initializer = ApprovalsViewModelInitializer(api)))
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent without a widget route leaves any route that is still waiting.
        WidgetTaps.route(intent)?.let { pending = it }
    }
}
