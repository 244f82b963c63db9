package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only hash is required; a missing when_ms decodes as 0, and short keeps hashes under 12 chars
 * whole.
 */
@Serializable
data class ChangeSummary(
    val hash: String,
    val message: String = "",
    val author: ChangeAuthor = ChangeAuthor(),
    @SerialName("when_ms") val whenMs: Long = 0,
) {
    /** First line of the message. */
    val subject: String
        get() = message.lineSequence().firstOrNull().orEmpty()

    /** First 12 chars of the hash. */
    val short: String
        get() = hash.take(12)
}
