package io.cyvavio.android.api

/** The device-code authorization flow. */
interface DeviceAuth {
    /** Requests a device code for [client] with the given [scopes]. */
    @Throws(
        DeviceFlowException.Refused::class,
        HubException.Network::class,
        HubException.Unreadable::class,
    )
    /**
     * Leaving out scopes requests AppScopes, so pass a list when you need different scopes.
     */
    suspend fun requestCode(client: String, scopes: List<String> = AppScopes): DeviceCode

    /** Polls until the user authorizes [code]. */
    @Throws(
        DeviceFlowException.Denied::class,
        DeviceFlowException.Expired::class,
        DeviceFlowException.Refused::class,
        HubException.Network::class,
        HubException.Unreadable::class,
    )
    /**
     * Unlike requestCode, this can also end with Denied or Expired, so callers must handle those
     * two outcomes.
     */
    suspend fun awaitToken(code: DeviceCode): TokenGrant

    /** Looks up the account that [token] belongs to. */
    suspend fun whoAmI(token: String): User
}
