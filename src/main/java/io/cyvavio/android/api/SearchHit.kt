/*
 * Holds one serializable search result and splits its repository into owner and name.
 */
package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** One search result; [repository] is in "owner/name" form. */
@Serializable
data class SearchHit(
    val kind: String = "issue",
    val repository: String = "",
    val number: Long = 0,
    val title: String = "",
    val snippet: String = "",
) {
    /**
     * "acme/tools" gives "acme"; text without '/' comes back whole.
     */
    val owner: String get() = repository.substringBefore('/')
    /**
     * "acme/tools" gives "tools"; without '/' this also returns the whole string.
     */
    val name: String get() = repository.substringAfter('/')
}
