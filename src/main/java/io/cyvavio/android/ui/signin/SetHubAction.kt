/*
 * Forwards each hub string it receives to SignInViewModel.setHub as a one-argument function.
 */
package io.cyvavio.android.ui.signin

internal class SetHubAction(private val viewModel: SignInViewModel) : (String) -> Unit {
    override fun invoke(hub: String) {
        viewModel.setHub(hub)
    }
}
