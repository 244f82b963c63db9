package io.cyvavio.android.ui.issues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class IssueThreadLoader(private val model: IssueViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): IssueViewModel.Thread {
        val issue = scope.async { IssueLoader(model)() }
        val comments = scope.async { IssueCommentsLoader(model)() }
        return IssueViewModel.Thread(issue.await(), comments.await())
    }
}
