package io.cyvavio.android.ui.common

import io.cyvavio.android.api.Avatar
import io.cyvavio.android.api.HubApi

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide avatar cache, keyed by the lowercased name.
 */
internal object Avatars {
    /**
     * Keys are lowercased, so names differing only in case share one entry.
     */
    private val known = ConcurrentHashMap<String, Avatar>()

    /** A previously resolved image, with no network involved. */
    fun cached(name: String): Avatar? = known[name.lowercase()]

    /**
     * Resolve [name]: the image when the backend has one (cached), nothing
     * when it has none (dropping any cached one), or whatever we already have
     * when the request fails.
     */
    suspend fun load(api: HubApi, name: String): Avatar? = try {
        val avatar = api.avatar(name)
        val key = name.lowercase()
        // A null answer evicts the entry, so cached() stops returning an image the backend no
        // longer has.
        if (avatar == null) known.remove(key) else known[key] = avatar
        avatar
    } catch (e: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of falling back to the cached image.
        throw e
    } catch (e: Exception) {
        cached(name)
    }
}
