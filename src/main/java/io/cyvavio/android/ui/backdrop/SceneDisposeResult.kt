package io.cyvavio.android.ui.backdrop

import androidx.compose.runtime.DisposableEffectResult
import uniffi.rust_core.Backdrop

// Closes the native scene when the effect leaves the composition.
@JvmInline
value class SceneDisposeResult(private val scene: Backdrop) : DisposableEffectResult {
    override fun dispose() {
        // After dispose, this wrapper holds an already closed scene.
        scene.close()
    }
}
