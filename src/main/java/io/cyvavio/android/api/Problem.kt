package io.cyvavio.android.api

import kotlinx.serialization.Serializable

// Problem body with status, title and detail.
@Serializable
data class Problem(val status: Int = 0, val title: String = "", val detail: String = "")
