package io.cyvavio.android.api

/**
 * What the app asks for by default.
 */
val AppScopes = listOf("repo:read", "repo:write", "repo:admin", "user:read")

/** The scope that controls repository administration. */
const val AdminScope = "repo:admin"

/** The scope that allows writing to repositories. */
const val WriteScope = "repo:write"
