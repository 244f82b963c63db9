/*
 * Builds the account screen: an identity block, a stack of cards for alerts, second factor,
 * runner, updates and appearance, a panel of session details, and a sign-out button guarded by a
 * confirmation dialog. AccountScreen reads the Session for the user name, hub, scopes and write
 * permission, and passes the HubApi on to the cards that take it. Sign-out is split in two steps
 * that share two remembered flags: the button only opens the dialog, and confirming it sets
 * signingOut before launching onSignOut in the screen's coroutine scope. AppearanceCard shows the
 * wallpaper-colour setting and writes changes through Appearance.
 */
package io.cyvavio.android.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.cyvavio.android.alerts.LandAlertsCard
import io.cyvavio.android.api.Avatar
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.auth.Session
import io.cyvavio.android.runner.RunnerCard
import io.cyvavio.android.secondfactor.SecondFactorCard
import io.cyvavio.android.ui.common.AppScreen
import io.cyvavio.android.ui.common.AvatarImage
import io.cyvavio.android.ui.common.Panel
import io.cyvavio.android.ui.theme.Appearance
import io.cyvavio.android.ui.theme.rememberWallpaperColours
import io.cyvavio.android.update.UpdateCard
import kotlinx.coroutines.launch

/**
 * The account screen. Shows who this is, the hub, the session's scopes,
 * and a sign-out.
 */
@Composable
fun AccountScreen(
    session: Session,
    avatar: Avatar?,
    api: HubApi,
    nativeCore: () -> String,
    onSignOut: suspend () -> Unit,
) {
    // Set by the sign-out button and cleared by confirm, cancel or dismissing the dialog; while
    // true the dialog below is composed.
    var showDialog by remember { mutableStateOf(false) }
    // Once true it keeps the sign-out button disabled and shows a spinner in place of its icon;
    // this function never sets it back to false.
    var signingOut by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a sign-out launched from it is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // The native core is called once and remembered. A failure shows as a
    // line of text instead of breaking the screen.
    val core = remember {
        // A keyless remember runs this block only on first composition. Catching Throwable also
        // covers Errors, not just Exceptions. A throwable with no message shows as "unavailable:
        // null".
        try {
            nativeCore()
        } catch (error: Throwable) {
            "unavailable: ${error.message}"
        }
    }

    AppScreen(title = "Account") {
        // Centred and width-capped.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            // The 600dp cap plus the Box's TopCenter alignment keeps the column centred on wide
            // screens. Scroll is applied before padding, so the padding scrolls with the content.
            Column(
                Modifier
                    .widthIn(max = 600.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The identity block: avatar and user name.
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The avatar may be null; it is passed on unchanged together with the user
                    // name.
                    AvatarImage(avatar, session.username, size = 72.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        session.username,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }

                LandAlertsCard()
                SecondFactorCard(api)
                // Of these cards, only this one receives the session's write permission.
                RunnerCard(api, session.hub, session.canWrite)
                UpdateCard(api, session.hub)
                AppearanceCard()

                Panel(Modifier.fillMaxWidth()) {
                    ListItem(
                        headlineContent = { Text("Hub") },
                        supportingContent = { Text(session.hub) },
                        leadingContent = { Icon(Icons.Outlined.Cloud, null) },
                    )
                    // An empty scope list shows a placeholder instead of a blank line; a list of
                    // "read" and "write" shows "read, write".
                    ListItem(
                        headlineContent = { Text("Scopes") },
                        supportingContent = {
                            Text((session.scopes.ifEmpty { listOf("(the hub did not say)") }).joinToString(", "))
                        },
                        leadingContent = { Icon(Icons.Outlined.Key, null) },
                    )
                    ListItem(
                        headlineContent = { Text("The native core") },
                        supportingContent = { Text(core) },
                        leadingContent = { Icon(Icons.Outlined.Terminal, null) },
                    )
                }

                Text(
                    "This phone's sign-in is a device token, kept encrypted with a key in the " +
                        "Android Keystore. It lasts while it is used, and ends after 90 days " +
                        "without use. Signing out revokes it on the hub.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // The click only opens the confirmation dialog; the sign-out itself starts from
                // the dialog's confirm button.
                OutlinedButton(
                    onClick = { showDialog = true },
                    enabled = !signingOut,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The spinner takes the icon's place, so the row keeps one leading element
                    // followed by the same spacer and label.
                    if (signingOut) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Outlined.Logout, null)
                    }
                    Spacer(Modifier.size(8.dp))
                    Text("Sign out")
                }
            }
        }
    }

    // The dialog is composed outside AppScreen, at the top level of this composable, and appears
    // only while showDialog is true.
    if (showDialog) {
        // On confirm, both flags change synchronously before the coroutine is launched. The button
        // is therefore disabled from the next frame, so a second tap cannot start another sign-out
        // while onSignOut is still running.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Sign out?") },
            text = { Text("The token this phone uses is revoked on ${session.hub}. You can sign in again at any time.") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    signingOut = true
                    scope.launch { onSignOut() }
                }) { Text("Sign out") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Lets the user choose between wallpaper colours and the app's own colours.
 */
@Composable
private fun AppearanceCard() {
    // The context is read during composition because the switch's callback runs outside it and
    // cannot read composition locals.
    val context = LocalContext.current
    // The switch is controlled by this value. onCheckedChange only calls
    // Appearance.setWallpaperColours, so the switch moves once the new setting comes back through
    // this value.
    val wallpaper = rememberWallpaperColours()
    Panel(Modifier.fillMaxWidth()) {
        // The supporting text follows the same value as the switch, so the description and the
        // toggle always agree.
        ListItem(
            headlineContent = { Text("Appearance") },
            supportingContent = {
                Text(
                    if (wallpaper) "The app takes its colours from your wallpaper."
                    else "The app uses CyvaVio's own colours, as the website does.",
                )
            },
            leadingContent = { Icon(Icons.Outlined.Palette, null) },
            trailingContent = {
                Switch(
                    checked = wallpaper,
                    onCheckedChange = { Appearance.setWallpaperColours(context, it) },
                )
            },
        )
    }
}
