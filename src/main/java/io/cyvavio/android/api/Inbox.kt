package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** The signed-in person's notifications. */
@Serializable
data class Inbox(
    /** How many notifications are unread. */
    val unread: Long = 0L,

    val items: List<Notification> = emptyList(),
)
