package io.cyvavio.android.ui.issues

import io.cyvavio.android.api.Issue

internal class IssueLoader(private val model: IssueViewModel) {
    suspend operator fun invoke(): Issue = model.api.issue(model.owner, model.name, model.number)
}
