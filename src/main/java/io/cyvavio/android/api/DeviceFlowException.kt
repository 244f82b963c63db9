package io.cyvavio.android.api

/**
 * Sign-in outcomes that are worth telling apart in the UI.
 */
sealed class DeviceFlowException(message: String) : Exception(message) {
    /**
     * The code was not approved within its window. There is nothing to retry with the
     * same code — the app has to start the flow again.
     */
    class Expired : DeviceFlowException("The code expired before it was approved. Start again for a new one.")

    /** Someone on the web declined the sign-in. */
    class Denied : DeviceFlowException("The sign-in was denied on the web.")

    /**
     * The server refused to issue a token; [status] and [detail] say why.
     */
    class Refused(val status: Int, val detail: String) : DeviceFlowException(detail)
}
