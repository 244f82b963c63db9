/*
 * Visibility, read and written as the lowercase strings "public" and "private".
 */
package io.cyvavio.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Visibility {
    @SerialName("public") Public,
    @SerialName("private") Private,
}
