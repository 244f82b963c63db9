package uniffi.rust_core

// Turns the error buffer of a failed call into an error value
interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Receives ownership of error_buf, so it must free the buffer or pass it on.
     */
    fun lift(error_buf: RustBuffer.ByValue): E;
}
