/*
 * Wraps SignInViewModel.cancel as a no-argument function object, usable as a callback.
 */
package io.cyvavio.android.ui.signin

internal class CancelAction(private val viewModel: SignInViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancel()
    }
}
