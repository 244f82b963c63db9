package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** Token for the Runner; [toString] redacts the raw value. */
@Serializable
data class RunnerToken(val token: String, val owner: String = "") {
    /**
     * Replaces the generated data-class toString, which would print the raw token.
     */
    override fun toString(): String = "RunnerToken(owner=$owner, token=<redacted>)"
}
