/*
 * Converts primitives, strings, byte arrays, optionals and lists between Kotlin and the native
 * side. Each converter either maps a value to a fixed-width FFI type (lift/lower) or serializes it
 * into a ByteBuffer (read/write), with allocationSize bounding what write puts. Composite
 * converters delegate to element converters in a fixed order, so reading must consume fields in
 * exactly the order writing produced them.
 */
package uniffi.rust_core

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * @suppress
 */
public object FfiConverterUInt: FfiConverter<UInt, Int> {
    /**
     * Reinterprets the bits, so a native Int of -1 lifts to 4294967295u; lower reverses this
     * exactly.
     */
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}

/**
 * @suppress
 */
public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

/**
 * @suppress
 */
public object FfiConverterFloat: FfiConverter<Float, Float> {
    override fun lift(value: Float): Float {
        return value
    }

    override fun read(buf: ByteBuffer): Float {
        return buf.getFloat()
    }

    override fun lower(value: Float): Float {
        return value
    }

    override fun allocationSize(value: Float) = 4UL

    override fun write(value: Float, buf: ByteBuffer) {
        buf.putFloat(value)
    }
}

/**
 * @suppress
 */
public object FfiConverterBoolean: FfiConverter<Boolean, Byte> {
    /**
     * Any nonzero byte is true, not only 1; lower always produces 0 or 1.
     */
    override fun lift(value: Byte): Boolean {
        return value.toInt() != 0
    }

    override fun read(buf: ByteBuffer): Boolean {
        return lift(buf.get())
    }

    override fun lower(value: Boolean): Byte {
        return if (value) 1.toByte() else 0.toByte()
    }

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/**
 * @suppress
 */
public object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBuffer.ByValue): String {
        // The byte count comes from the buffer's len field, not a prefix; the finally frees the
        // native buffer even when decoding throws, so the caller must not use value afterwards.
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun read(buf: ByteBuffer): String {
        // Nested strings are length-prefixed: a 4-byte count of UTF-8 bytes, then the bytes. A
        // negative count throws from the array constructor, and too few remaining bytes throw from
        // get.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer {
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        return Charsets.UTF_8.newEncoder().run {
            // REPORT makes encode throw a CharacterCodingException for a lone surrogate instead of
            // substituting a replacement, so bad UTF-16 never reaches the native side.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // Ideally we'd pass these bytes to `ffi_bytebuffer_from_bytes`, but doing so would require us
        // to copy them into a JNA `Memory`. So we might as well directly copy them into a `RustBuffer`.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        // The allocation was sized from the encoded limit, so put fills it exactly; a failing
        // encode in toUtf8 throws before any buffer is allocated.
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // We aren't sure exactly how many bytes our string will be once it's UTF-8
    // encoded.  Allocate 3 bytes per UTF-16 code unit which will always be
    // enough.
    override fun allocationSize(value: String): ULong {
        val sizeForLength = 4UL
        // Worked example: "héllo" has 5 code units, so 4 + 15 = 19 bytes are reserved, though its
        // UTF-8 form plus prefix is only 10. A surrogate pair counts as two units, giving 6 bytes
        // for a 4-byte character.
        val sizeForString = value.length.toULong() * 3UL
        return sizeForLength + sizeForString
    }

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix is the encoded byte count (limit), not value.length, since the two differ for
        // non-ASCII text.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}

/**
 * @suppress
 */
public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        // Same layout as a nested string but without decoding: a 4-byte count, then that many raw
        // bytes.
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    override fun allocationSize(value: ByteArray): ULong {
        return 4UL + value.size.toULong()
    }
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/**
 * @suppress
 */
public object FfiConverterOptionalByteArray: FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        // A one-byte flag: 0 means null, and any other value means a byte array follows.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    override fun allocationSize(value: ByteArray?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // A 3-byte array takes 1 + 4 + 3 = 8 bytes; null takes just the flag.
            return 1UL + FfiConverterByteArray.allocationSize(value)
        }
    }

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}

/**
 * @suppress
 */
public object FfiConverterOptionalTypeBackdropLabel: FfiConverterRustBuffer<BackdropLabel?> {
    override fun read(buf: ByteBuffer): BackdropLabel? {
        // Same flag scheme as the optional byte array, wrapping a BackdropLabel that follows the
        // flag.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeBackdropLabel.read(buf)
    }

    override fun allocationSize(value: BackdropLabel?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeBackdropLabel.allocationSize(value)
        }
    }

    override fun write(value: BackdropLabel?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeBackdropLabel.write(value, buf)
        }
    }
}

/**
 * @suppress
 */
public object FfiConverterSequenceFloat: FfiConverterRustBuffer<List<Float>> {
    override fun read(buf: ByteBuffer): List<Float> {
        // A 4-byte element count, then each float in turn; an empty list is just the count.
        val len = buf.getInt()
        return List<Float>(len) {
            FfiConverterFloat.read(buf)
        }
    }

    override fun allocationSize(value: List<Float>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterFloat.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Float>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterFloat.write(it, buf)
        }
    }
}

/**
 * @suppress
 */
public object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        // Bounds add up per element, so the total is an upper bound like each string's own; two
        // one-letter strings reserve 4 + 7 + 7 = 18.
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterString.write(it, buf)
        }
    }
}

/**
 * @suppress
 */
public object FfiConverterSequenceTypeSkyEvent: FfiConverterRustBuffer<List<SkyEvent>> {
    override fun read(buf: ByteBuffer): List<SkyEvent> {
        val len = buf.getInt()
        return List<SkyEvent>(len) {
            FfiConverterTypeSkyEvent.read(buf)
        }
    }

    override fun allocationSize(value: List<SkyEvent>): ULong {
        val sizeForLength = 4UL
        // Each event is four 4-byte fields, so two events reserve 4 + 16 + 16 = 36 bytes.
        val sizeForItems = value.map { FfiConverterTypeSkyEvent.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SkyEvent>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeSkyEvent.write(it, buf)
        }
    }
}
