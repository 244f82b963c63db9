package io.cyvavio.android.api

import kotlinx.serialization.Serializable

/** A project board: its project and its columns in order. */
@Serializable
data class Board(
    val project: Project,
    val columns: List<BoardColumn> = emptyList(),
)

@Serializable
data class BoardColumn(
    val name: String,
    val cards: List<ProjectCard> = emptyList(),
)
