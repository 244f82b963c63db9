package io.cyvavio.android.ui.issues

import io.cyvavio.android.api.userMessage

import java.util.concurrent.CancellationException

internal class IssueActRunner(
    private val model: IssueViewModel,
    private val then: (Boolean) -> Unit,
    private val step: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        // The working flag is cleared before the callback learns the outcome.
        val succeeded = try {
            step()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model._error.value = e.userMessage()
            false
        } finally {
            model._working.value = false
        }
        then(succeeded)
    }
}
