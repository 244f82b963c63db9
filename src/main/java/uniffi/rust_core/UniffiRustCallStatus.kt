/*
 * A JNA struct holding a call's outcome: the native side writes code and error_buf, and the three
 * predicates compare code with the named constants.
 */
package uniffi.rust_core

import com.sun.jna.Structure

/**
 * This order must match the native struct layout; swapping the fields would misread the memory.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField
    var code: Byte = 0

    @JvmField
    var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean {
        return code == UNIFFI_CALL_SUCCESS
    }

    fun isError(): Boolean {
        return code == UNIFFI_CALL_ERROR
    }

    fun isPanic(): Boolean {
        return code == UNIFFI_CALL_UNEXPECTED_ERROR
    }

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        /**
         * Builds the by-value variant, so the status can be passed as a struct copy.
         */
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
