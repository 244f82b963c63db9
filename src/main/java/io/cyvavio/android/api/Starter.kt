package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** Where a starter draft stands: "done", "failed", "none", else still drafting. */
@Serializable
data class StarterStatus(
    val status: String = "none",
    val assistant: String = "",
    val files: List<String> = emptyList(),
    val error: String = "",
)

/** An assistant that can draft a new repository's first files. */
@Serializable
data class StarterAssistant(val name: String)

@Serializable
data class StarterAssistants(val assistants: List<StarterAssistant> = emptyList())
