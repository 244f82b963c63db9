package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** Who made a change; [account] is null when no hub account matches. */
@Serializable
data class ChangeAuthor(
    val name: String = "",
    val account: String? = null,
)
