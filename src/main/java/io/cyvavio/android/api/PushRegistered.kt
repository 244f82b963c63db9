package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** Registration result; [alerts] tells whether alerts are enabled. */
@Serializable
data class PushRegistered(val alerts: Boolean = false)
