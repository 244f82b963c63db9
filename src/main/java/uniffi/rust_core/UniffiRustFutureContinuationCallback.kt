package uniffi.rust_core

import com.sun.jna.Callback

// FFI type for callback handlers
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * data is the callbackData given to poll, and pollResult tells whether the future is ready.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
