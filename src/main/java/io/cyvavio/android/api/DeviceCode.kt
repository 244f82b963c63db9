package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first half of the device flow: everything the sign-in screen needs to show and to
 * poll with.
 *
 * The app shows [userCode] and [pageToOpen]; the person enters the code on the web.
 *
 * The [deviceCode] is a secret between the phone and the server, so it is left out of
 * [toString].
 */
@Serializable
data class DeviceCode(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("verification_uri") val verificationUri: String,
    @SerialName("verification_uri_complete") val verificationUriComplete: String = "",
    @SerialName("expires_in") val expiresIn: Long = 15 * 60,
    // How many seconds the flow wants between polls.
    val interval: Long = 5,
) {
    /**
     * Where to send the browser. The complete URL is preferred when it is not blank.
     */
    val pageToOpen: String
        get() = verificationUriComplete.ifBlank { verificationUri }

    /**
     * A data class's generated toString lists every constructor property, so removing this
     * override would print deviceCode wherever the object is logged. The override also leaves out
     * verificationUriComplete, expiresIn and interval.
     */
    override fun toString(): String =
        "DeviceCode(userCode=$userCode, verificationUri=$verificationUri)"
}
