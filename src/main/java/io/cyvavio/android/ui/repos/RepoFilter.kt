/*
 * Two repo scopes, Yours and All; RepoQuery defaults to Yours.
 */
package io.cyvavio.android.ui.repos

enum class RepoFilter { Yours, All }
