package io.cyvavio.android.ui.issues

import io.cyvavio.android.api.Comment

internal class IssueCommentsLoader(private val model: IssueViewModel) {
    suspend operator fun invoke(): List<Comment> =
        model.api.issueComments(model.owner, model.name, model.number)
}
