// Stand-in for androidx.activity.compose's setContent and rememberLauncherForActivityResult (Google's Maven only).
// setContent keeps the content, with the activity as its Context, lifecycle and view-model store, and Android's
// clipboard and link opener, on the activity for the host to show. A launcher's request is answered as the person
// answers it (see ActivityResultContract).
package androidx.activity.compose

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.AndroidClipboard
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            LocalClipboard provides AndroidClipboard(activity),
            LocalUriHandler provides AndroidUriHandler(activity),
            content = content,
        )
    }
}

/** Starts a request for a result; the answer comes back to the launcher's callback on the main thread. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        val answer = contract.answer(context, input)
        Handler(Looper.getMainLooper()).post { onResult(answer) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val callback = rememberUpdatedState(onResult)
    return remember(contract) { ManagedActivityResultLauncher(context, contract) { callback.value(it) } }
}
