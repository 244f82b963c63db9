/*
 * Draws the device-code sign-in from three view model flows: the hub address, the sign-in state
 * and a message about why the last session ended. The address field is editable only while Idle.
 * Idle shows errors and a sign-in button. Approving shows the user code, the verification address,
 * a button that opens the hub page and a cancel button.
 */
package io.cyvavio.android.ui.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Sign-in by device code: the hub's address, then the code to enter on the hub while the app
 * waits for the approval. Shows why an earlier session ended.
 */
@Composable
fun SignInScreen(vm: SignInViewModel, modifier: Modifier = Modifier) {
    val hub by vm.hub.collectAsStateWithLifecycle()
    val state by vm.state.collectAsStateWithLifecycle()
    val ended by vm.ended.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    // Each action is built once per view model, so recompositions pass the same objects and they
    // are remade only when vm changes.
    val setHub = remember(vm) { SetHubAction(vm) }
    val signIn = remember(vm) { SignInAction(vm) }
    val cancel = remember(vm) { CancelAction(vm) }

    Surface(modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("CyvaVio", style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                value = hub,
                onValueChange = setHub,
                label = { hubTitle() },
                leadingIcon = { dnsIcon() },
                singleLine = true,
                enabled = state is SignInState.Idle,
                modifier = Modifier.fillMaxWidth(),
            )
            when (val current = state) {
                is SignInState.Idle -> {
                    // The ended-session message and the state's own error can both show; whichever
                    // is null is skipped.
                    listOfNotNull(ended, current.error).forEach {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    }
                    Button(onClick = signIn, modifier = Modifier.fillMaxWidth()) { signInButtonText() }
                }
                is SignInState.Approving -> {
                    Text("Enter this code on the hub:", style = MaterialTheme.typography.bodyLarge)
                    Text(current.code.userCode, style = MaterialTheme.typography.displaySmall, fontFamily = FontFamily.Monospace)
                    // The address is shown as text, while the button below opens pageToOpen
                    // instead.
                    Text(current.code.verificationUri, style = MaterialTheme.typography.bodySmall)
                    Button(onClick = { uriHandler.openUri(current.code.pageToOpen) }, modifier = Modifier.fillMaxWidth()) {
                        openHubRow()
                    }
                    // An indeterminate bar runs while the approval is awaited.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    TextButton(onClick = cancel) { cancelButtonText() }
                }
                // These phases carry no data and show only a spinner under the disabled address
                // field.
                SignInState.Requesting, SignInState.Finishing -> CircularProgressIndicator()
            }
        }
    }
}
