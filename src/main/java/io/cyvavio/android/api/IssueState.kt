/*
 * Issue state filter where each constant carries its lowercase query string.
 */
package io.cyvavio.android.api

enum class IssueState(val query: String) { Open("open"), Closed("closed"), All("all") }
