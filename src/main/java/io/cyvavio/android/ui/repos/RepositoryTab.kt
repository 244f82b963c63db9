/*
 * Enumerates five tabs, each paired with the text shown as its label.
 */
package io.cyvavio.android.ui.repos

enum class RepositoryTab(val label: String) {
    Code("Code"),
    Issues("Issues"),
    Proposals("Proposals"),
    Runs("Runs"),
    Releases("Releases"),
}
