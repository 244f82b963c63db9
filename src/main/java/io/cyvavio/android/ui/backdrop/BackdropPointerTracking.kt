package io.cyvavio.android.ui.backdrop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import uniffi.rust_core.Backdrop

/**
 * Streams pointer changes into [scene], in density-independent units, listening
 * on the initial pass.
 */
internal suspend fun AwaitPointerEventScope.trackPointer(
    scene: Backdrop,
    density: Float,
    touchedAt: MutableLongState,
    running: MutableState<Boolean>,
    wake: MutableIntState,
) {
    // This loop never returns on its own and ends only when the pointer coroutine is cancelled.
    while (true) {
        // The Initial pass sees each event before child composables can consume it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first change of the event is forwarded.
        val change = event.changes.firstOrNull() ?: continue
        // Pixels are divided by density to get dp: 300 px at density 3 gives 100.
        scene.point(change.position.x / density, change.position.y / density, change.pressed)
        // nanoTime is monotonic, so wall-clock changes do not skew the touch time.
        touchedAt.longValue = System.nanoTime()
        // A scene that is not running has to be woken to see the touch.
        if (!running.value) wake.intValue = wake.intValue + 1
    }
}
