package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** A card on a board: a note, or an issue or proposal named by [reference] ("owner/name#number"). */
@Serializable
data class ProjectCard(
    val id: Long,
    val kind: String = "note",
    val reference: String = "",
    val state: String = "",
    val title: String = "",
    val labels: List<String> = emptyList(),
    val assignees: List<String> = emptyList(),
)
