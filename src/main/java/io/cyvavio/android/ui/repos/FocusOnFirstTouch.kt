/*
 * Sets the touched flag to true on the first down of every gesture; nothing here ever resets it to
 * false.
 */
package io.cyvavio.android.ui.repos

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.focusOnFirstTouch(
    touched: MutableState<Boolean>,
) { awaitEachGesture { setTouchedOnFirstDown(touched) } }
