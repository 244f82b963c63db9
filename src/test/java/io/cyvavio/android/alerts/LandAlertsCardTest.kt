package io.cyvavio.android.alerts

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.messaging.FirebaseMessaging
import io.cyvavio.android.secondfactor.sees
import io.cyvavio.android.secondfactor.startAt
import io.cyvavio.android.secondfactor.tap
import io.cyvavio.android.secondfactor.toHex
import io.cyvavio.android.secondfactor.trustAndKeystore
import io.cyvavio.android.startHub
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.rust_core.alertPublicKey

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LandAlertsCardTest {
    companion object {
        @BeforeClass @JvmStatic fun platform() = trustAndKeystore()
    }

    @Test
    fun switchedOnTheHubHoldsThisPhonesTokenAndKey() = runComposeUiTest(testTimeout = 3.minutes) {
        val hub = startHub()
        val app = startAt(hub, "Account")
        tap("Turn on")
        sees("This phone is told when proposals land.", "alerts-on")
        // single() fails unless exactly one registration reached the hub.
        val push = hub.state.pushes.single()
        assertEquals(FirebaseMessaging.getInstance().token.result, push.token)
        // The hub must hold the public key derived from the app's stored alert secret, compared as
        // hex.
        assertEquals(alertPublicKey(alertSecret(app)).toHex(), push.publicKey)
    }
}
