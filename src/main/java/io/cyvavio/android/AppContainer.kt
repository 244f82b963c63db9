package io.cyvavio.android

import android.app.Application
import android.os.Build
import io.cyvavio.android.api.DeviceAuth
import io.cyvavio.android.api.HubClient
import io.cyvavio.android.api.HubDeviceAuth
import io.cyvavio.android.api.hubHttpClient
import io.cyvavio.android.auth.KeystoreSessionStore
import io.cyvavio.android.auth.SessionManager
import io.cyvavio.android.update.APP_HUB
import okhttp3.OkHttpClient

/** The app's shared objects, made once with the application. */
class AppContainer(app: Application) {
    val http: OkHttpClient = hubHttpClient()

    /** The signed-in session, kept encrypted; its API is a [HubClient] that ends the session on a 401. */
    val sessions = SessionManager(KeystoreSessionStore(app)) { session, onUnauthorized ->
        HubClient(session.hub, session.token, http, onUnauthorized)
    }

    /** Sign-in by device code, on the hub the person typed. */
    val authFor: (String) -> DeviceAuth = { hub -> HubDeviceAuth(hub, http) }

    /** How this phone names itself to the hub when it asks for a token. */
    val clientName = "CyvaVio for Android (${Build.MODEL})"

    /** The hub offered on the first sign-in. */
    val defaultHub = APP_HUB
}
