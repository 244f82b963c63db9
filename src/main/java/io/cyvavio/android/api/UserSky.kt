package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/**
 * What a sky is drawn from: the repositories and recent events, each event a row
 * `[repoIndex, kind, atMs, weight]`, as of [now].
 */
@Serializable
data class UserSky(
    val now: Long = 0,
    val repos: List<String> = emptyList(),
    val events: List<List<Long>> = emptyList(),
)
