package io.cyvavio.android.ui.nav

import kotlinx.serialization.Serializable

/** New-issue composer for a repo. */
@Serializable data class NewIssueRoute(val owner: String, val name: String)
