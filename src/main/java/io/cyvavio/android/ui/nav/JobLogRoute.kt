package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

/**
 * Log for one job.
 */
@Serializable
data class JobLogRoute(val owner: String, val name: String, val number: Long, val job: String)
