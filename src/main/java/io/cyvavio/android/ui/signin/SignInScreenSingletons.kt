/*
 * Fixed, parameterless composable pieces for the sign-in screen: a hub title, a DNS icon, and
 * three button contents. The RowScope receivers mean the button pieces can only be called inside a
 * row scope, such as a button's content lambda.
 */
package io.cyvavio.android.ui.signin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun hubTitle() {
    Text("Hub")
}

@Composable
internal fun dnsIcon() {
    Icon(Icons.Outlined.Dns, contentDescription = null)
}

@Composable
internal fun RowScope.signInButtonText() {
    Text("Sign in", fontSize = 16.sp)
}

@Composable
internal fun RowScope.openHubRow() {
    // A null content description leaves the icon silent for accessibility services, so the text
    // beside it carries the meaning.
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    Text("Open the hub to approve", fontSize = 16.sp)
}

@Composable
internal fun RowScope.cancelButtonText() {
    Text("Cancel")
}
