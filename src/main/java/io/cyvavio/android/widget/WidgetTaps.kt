/*
 * Builds Glance actions that launch MainActivity carrying an open target, an owner/name repository
 * string and a number, and turns those values, read back from an Intent, into a navigation route.
 * The action's parameter keys are the same constants that route(intent) reads.
 */
package io.cyvavio.android.widget

import android.content.Intent
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import io.cyvavio.android.MainActivity
import io.cyvavio.android.ui.nav.AccountRoute
import io.cyvavio.android.ui.nav.DashboardRoute
import io.cyvavio.android.ui.nav.InboxRoute
import io.cyvavio.android.ui.nav.IssueRoute
import io.cyvavio.android.ui.nav.ProposalRoute

/**
 * Encodes widget taps as activity launch parameters and decodes them back into navigation routes.
 */
object WidgetTaps {

    const val OPEN = "io.cyvavio.android.widget.open"
    const val REPOSITORY = "io.cyvavio.android.widget.repository"
    const val NUMBER = "io.cyvavio.android.widget.number"

    fun route(open: String?, repository: String?, number: Long): Any? {
        // Splits at the first slash, so "octo/app/x" gives owner "octo" and name "app/x". No slash
        // or an empty side yields null.
        val owner = repository?.substringBefore('/', "").orEmpty().ifEmpty { null }
        val name = repository?.substringAfter('/', "").orEmpty().ifEmpty { null }
        return when (open) {
            "dashboard" -> DashboardRoute
            "inbox" -> InboxRoute
            "account" -> AccountRoute
            "issue" -> if (owner != null && name != null && number > 0) {
                IssueRoute(owner, name, number)
            } else {
                DashboardRoute
            }
            "proposal" -> if (owner != null && name != null && number > 0) {
                ProposalRoute(owner, name, number)
            } else {
                DashboardRoute
            }
            else -> null
        }
    }

    fun route(intent: Intent?): Any? = intent?.let {
        route(
            open = it.getStringExtra(OPEN),
            repository = it.getStringExtra(REPOSITORY),
            number = it.getLongExtra(NUMBER, 0L),
        )
    }

    internal fun action(
        open: String,
        repository: String? = null,
        number: Long = 0,
    ): Action = actionStartActivity<MainActivity>(
        actionParametersOf(
            ActionParameters.Key<String>(OPEN) to open,
            ActionParameters.Key<String>(REPOSITORY) to (repository ?: ""),
            ActionParameters.Key<Long>(NUMBER) to number,
        ),
    )
}
