package io.cyvavio.android.ui.repos

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Observes the first down in the initial pass, so it is seen even if children consume it.
internal suspend fun AwaitPointerEventScope.setTouchedOnFirstDown(
    touched: MutableState<Boolean>,
) {
    // Without requireUnconsumed = false, a down that was already consumed would be skipped.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Only ever set to true here.
    touched.value = true
}
