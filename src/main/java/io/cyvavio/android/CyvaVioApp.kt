package io.cyvavio.android

import android.app.Application

/** The application: holds the [container] the activity and the widget share. */
class CyvaVioApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
