/*
 * Handles error buffers from calls that declare no error type: lift frees the buffer and wraps the
 * failure in InternalException.
 */
package uniffi.rust_core

internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        // Unexpected CALL_ERROR - clean up the RustBuffer
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
