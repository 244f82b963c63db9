// Stand-in for Compose for Android's clipboard, absent from Compose's desktop build: a ClipEntry made from an
// Android ClipData, and the Clipboard over Android's ClipboardManager that Android's ComposeView provides as
// LocalClipboard. The host that shows the content (an activity's setContent, a test) provides it, as with
// LocalContext.
package androidx.compose.ui.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.ExperimentalComposeUiApi

@OptIn(ExperimentalComposeUiApi::class)
fun ClipEntry(clipData: ClipData): ClipEntry = ClipEntry(nativeClipEntry = clipData)

/** The Android clip this entry holds. */
@OptIn(ExperimentalComposeUiApi::class)
val ClipEntry.clipData: ClipData get() = nativeClipEntry as ClipData

class AndroidClipboard(private val manager: ClipboardManager) : Clipboard {
    constructor(context: Context) : this(context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)

    override suspend fun getClipEntry(): ClipEntry? = manager.primaryClip?.let { ClipEntry(it) }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        if (clipEntry == null) manager.clearPrimaryClip() else manager.setPrimaryClip(clipEntry.clipData)
    }

    override val nativeClipboard: NativeClipboard get() = manager
}
