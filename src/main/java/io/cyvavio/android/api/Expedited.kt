package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The answer to an expedite: where the run now stands in the queue. */
@Serializable
data class Expedited(@SerialName("queue_position") val queuePosition: Long? = null)

/** The answer to a posted review. */
@Serializable
data class ReviewPosted(val verdict: String = "")
