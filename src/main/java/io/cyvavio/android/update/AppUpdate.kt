package io.cyvavio.android.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import io.cyvavio.android.api.HubApi
import io.cyvavio.android.api.Release
import io.cyvavio.android.ui.common.Panel

// Where self-updates come from.
const val APP_HUB = "https://cyvavio.example"
const val APP_OWNER = "hubmaker"
const val APP_REPO = "cyvavio-android"

// A tag we can compare: exactly three non-negative numbers separated by dots. Anything else is
// null and is never an update.
fun versionOf(tag: String): List<Int>? {
    val parts = tag.trim().split(".")
    if (parts.size != 3) return null
    return parts.map { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
}

fun isNewer(candidate: String, installed: String): Boolean {
    val a = versionOf(candidate) ?: return false
    val b = versionOf(installed) ?: return true
    val first = a.zip(b).firstOrNull { it.first != it.second } ?: return false
    return first.first > first.second
}

/** If any release is newer than what is installed, the one to tell about. */
fun updateFrom(releases: List<Release>, installed: String, hub: String = APP_HUB): Update? {
    val candidates = releases.filter { !it.prerelease && versionOf(it.tag) != null }
    val newest = candidates.maxWithOrNull { a, b ->
        when {
            isNewer(a.tag, b.tag) -> 1
            isNewer(b.tag, a.tag) -> -1
            else -> 0
        }
    } ?: return null
    if (!isNewer(newest.tag, installed)) return null
    val apk = newest.assets.firstOrNull { it.name.endsWith(".apk") } ?: return null
    return Update(
        version = newest.tag,
        apkUrl = apk.url.absolute(hub),
        pageUrl = newest.url.ifEmpty { "/$APP_OWNER/$APP_REPO/releases" }.absolute(hub),
    )
}

private fun String.absolute(hub: String): String =
    if (startsWith("http")) this else hub.trimEnd('/') + "/" + trimStart('/')

/**
 * Shows the installed version of this app, or, once a newer release is found, that version with a
 * button to download it.
 */
@Composable
fun UpdateCard(api: HubApi, hub: String) {
    val context = LocalContext.current
    val installed = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    val lifecycle = LocalLifecycleOwner.current
    val update by produceState<Update?>(null, hub, lifecycle) {
        // Only looks for updates on the hub the app itself is released on.
        if (hub.trimEnd('/') != APP_HUB) return@produceState
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            checkForUpdates(api, installed)
        }
    }
    val uriHandler = LocalUriHandler.current
    Panel(Modifier.fillMaxWidth()) {
        val found = update
        ListItem(
            headlineContent = { Text(found?.let { "Version ${it.version} is out" } ?: installed) },
            supportingContent = {
                Text(
                    if (found != null) "You have $installed. Download it and open the file to update."
                    else "Releases are at https://cyvavio.example/hubmaker/cyvavio-android.",
                )
            },
            leadingContent = ComposableSingletonsAppUpdate.updateIcon,
            trailingContent = found?.let {
                { TextButton(onClick = { uriHandler.openUri(it.apkUrl) }, content = ComposableSingletonsAppUpdate.downloadLabel) }
            },
        )
    }
}
