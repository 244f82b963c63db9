package io.cyvavio.android.ui.nav

import io.cyvavio.android.ui.inbox.InboxViewModel

// Triggers the inbox to re-fetch.
internal class InboxRefresh(private val viewModel: InboxViewModel) : () -> Unit {
    /**
     * Gives callers a no-argument callback that refreshes the inbox view model.
     */
    override fun invoke() = viewModel.refresh()
}
