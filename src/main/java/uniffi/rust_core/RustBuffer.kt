package uniffi.rust_core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

// This is a helper for safely working with byte buffers returned from the Rust code.
// A rust-owned buffer is represented by its capacity, its current length, and a
// pointer to the underlying data.

/**
 * @suppress
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /**
     * Copies the pointer, not the bytes, so both structs then refer to the same native buffer.
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            return uniffiRustCall() { status ->
                // Note: need to convert the size to a `Long` value to make this work with JVM.
                UniffiLib.INSTANCE.ffi_rust_core_rustbuffer_alloc(size.toLong(), status)
            }.also {
                // Any null data pointer is treated as failure, including for the default size of
                // 0.
                if(it.data == null) {
                    throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
                }
            }
        }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            var buf = RustBuffer.ByValue()
            // toLong keeps the bits, so a ULong above Long.MAX_VALUE is stored as a negative Long.
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            uniffiRustCall() { status ->
                UniffiLib.INSTANCE.ffi_rust_core_rustbuffer_free(buf, status)
            }
        }
    }

    /**
     * Returns null when data is null. The view covers only len bytes, not capacity, and is read
     * big-endian regardless of the platform's byte order.
     */
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
    /**
     * @suppress
     */
    class ByValue: RustBuffer(), Structure.ByValue
    /**
     * @suppress
     */
    class ByReference: RustBuffer(), Structure.ByReference
}
