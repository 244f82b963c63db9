package io.cyvavio.android.ui.backdrop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import uniffi.rust_core.BackdropFrame

/**
 * One frame's float buffers: the native frame's bytes reinterpreted as floats.
 */
class Frame(val marks: FloatArray, val links: FloatArray) {
    companion object {
        val EMPTY = Frame(floatArrayOf(), floatArrayOf())

        /**
         * Each call allocates new arrays, so the frame does not alias native bytes.
         */
        fun of(f: BackdropFrame) = Frame(floats(f.marks), floats(f.links))

        /** Pure: the little-endian floats the native buffers mean. */
        fun floats(b: ByteArray): FloatArray {
            // Trailing bytes past a multiple of four are ignored: 10 bytes give 2 floats.
            val fs = FloatArray(b.size / 4)
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer().get(fs)
            return fs
        }
    }
}
