/*
 * Adapts SignInViewModel.signIn into a no-argument function object, usable as a click callback.
 */
package io.cyvavio.android.ui.signin

internal class SignInAction(private val viewModel: SignInViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signIn()
    }
}
