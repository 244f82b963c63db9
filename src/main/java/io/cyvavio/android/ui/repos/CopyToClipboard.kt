package io.cyvavio.android.ui.repos

import android.content.ClipData
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/** Copies [text] to the system clipboard, then sets [copied]. */
suspend fun copyToClipboard(
    clipboard: Clipboard,
    text: String,
    copied: MutableState<Boolean>,
) {
    // Set only after setClipEntry returns, so a thrown failure leaves copied unchanged.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("oxy clone", text)))
    copied.value = true
}
