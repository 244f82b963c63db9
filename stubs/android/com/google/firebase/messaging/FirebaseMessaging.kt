// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's Maven only): the push token that names this
// app's install to the push service. Firebase's servers are not rebuilt: the token is made once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's push token. */
    val token: Task<String> get() = Task.done(id)

    companion object {
        private val id = "fcm:" + UUID.randomUUID()
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}
