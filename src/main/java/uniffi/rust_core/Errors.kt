/*
 * Carries the error raised by native runner calls into Kotlin. The status handler hands an error
 * buffer to FfiConverterTypeRunnerError, which reads a tag int and, for tag 1, a length-prefixed
 * string that becomes the message of RunnerException.Failed.
 */
package uniffi.rust_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
class InternalException(message: String) : kotlin.Exception(message)



sealed class RunnerException(message: String): kotlin.Exception(message) {
        
        class Failed(message: String) : RunnerException(message)
        

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<RunnerException> {
        override fun lift(error_buf: RustBuffer.ByValue): RunnerException = FfiConverterTypeRunnerError.lift(error_buf)
    }
}

/**
 * @suppress
 */
public object FfiConverterTypeRunnerError : FfiConverterRustBuffer<RunnerException> {
    override fun read(buf: ByteBuffer): RunnerException {
        
            // The leading int selects the variant; every tag other than 1 throws rather than
            // returning a value.
            return when(buf.getInt()) {
            1 -> RunnerException.Failed(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: RunnerException): ULong {
        return 4UL
    }

    override fun write(value: RunnerException, buf: ByteBuffer) {
        when(value) {
            is RunnerException.Failed -> {
                // Only the tag int is put, matching the 4 bytes that allocationSize reserves.
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
