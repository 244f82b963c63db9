/*
 * Immutable value that bundles an owner with its repository and project lists.
 */
package io.cyvavio.android.ui.owners

import io.cyvavio.android.api.Owner
import io.cyvavio.android.api.Project
import io.cyvavio.android.api.Repository

data class OwnerPage(
    val owner: Owner,
    val repositories: List<Repository>,
    val projects: List<Project>,
)
