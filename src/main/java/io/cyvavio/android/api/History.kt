/*
 * Carries a list of change summaries with a total and an offset.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON fields decode as empty or zero.
 */
@Serializable
data class History(val reference: String = "", val total: Int = 0, val offset: Int = 0, val changes: List<ChangeSummary> = emptyList())
