package uniffi.rust_core

import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A moving scene of marks and links that the app draws behind a screen.
 */
public interface BackdropInterface {
    
    /**
     * The six colours the scene draws with, as straight RGBA floats: far, near, line, ok, warn, bad.
     */
    fun `colours`(`rgbaX6`: List<Float>)
    
    fun `frame`(): BackdropFrame
    
    fun `label`(): BackdropLabel?
    
    fun `point`(`x`: Float, `y`: Float, `down`: Boolean)
    
    fun `resize`(`w`: Float, `h`: Float)
    
    /**
     * Advances the scene by `dt` seconds; true while it is still moving.
     */
    fun `step`(`dt`: Float): Boolean
    
    companion object
}

/**
 * A moving scene of marks and links that the app draws behind a screen.
 */
open class Backdrop: Disposable, AutoCloseable, BackdropInterface {

    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Only used for tests. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_rust_core_fn_free_backdrop(ptr, status)
                }
            }
        }
    }

    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_rust_core_fn_clone_backdrop(pointer!!, status)
        }
    }

    
    /**
     * The six colours the scene draws with, as straight RGBA floats: far, near, line, ok, warn, bad.
     */override fun `colours`(`rgbaX6`: List<Float>)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_method_backdrop_colours(
        it, FfiConverterSequenceFloat.lower(`rgbaX6`),_status)
}
    }
    
    

    override fun `frame`(): BackdropFrame {
            return FfiConverterTypeBackdropFrame.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_method_backdrop_frame(
        it, _status)
}
    }
    )
    }
    

    override fun `label`(): BackdropLabel? {
            return FfiConverterOptionalTypeBackdropLabel.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_method_backdrop_label(
        it, _status)
}
    }
    )
    }
    

    override fun `point`(`x`: Float, `y`: Float, `down`: Boolean)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_method_backdrop_point(
        it, FfiConverterFloat.lower(`x`),FfiConverterFloat.lower(`y`),FfiConverterBoolean.lower(`down`),_status)
}
    }
    
    

    override fun `resize`(`w`: Float, `h`: Float)
        = 
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_method_backdrop_resize(
        it, FfiConverterFloat.lower(`w`),FfiConverterFloat.lower(`h`),_status)
}
    }
    
    
    
    /**
     * Advances the scene by `dt` seconds; true while it is still moving.
     */override fun `step`(`dt`: Float): Boolean {
            return FfiConverterBoolean.lift(
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_method_backdrop_step(
        it, FfiConverterFloat.lower(`dt`),_status)
}
    }
    )
    }
    

    
    companion object {
        fun `adrift`(`still`: Boolean): Backdrop {
            return FfiConverterTypeBackdrop.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_constructor_backdrop_adrift(
        FfiConverterBoolean.lower(`still`),_status)
})
    }
    

        fun `mark`(`still`: Boolean): Backdrop {
            return FfiConverterTypeBackdrop.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_constructor_backdrop_mark(
        FfiConverterBoolean.lower(`still`),_status)
})
    }
    

        fun `sky`(`repos`: List<String>, `events`: List<SkyEvent>, `w`: Float, `h`: Float, `still`: Boolean): Backdrop {
            return FfiConverterTypeBackdrop.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_constructor_backdrop_sky(
        FfiConverterSequenceString.lower(`repos`),FfiConverterSequenceTypeSkyEvent.lower(`events`),FfiConverterFloat.lower(`w`),FfiConverterFloat.lower(`h`),FfiConverterBoolean.lower(`still`),_status)
})
    }
    

        
    }
    
}

/**
 * @suppress
 */
public object FfiConverterTypeBackdrop: FfiConverter<Backdrop, Pointer> {

    override fun lower(value: Backdrop): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): Backdrop {
        return Backdrop(value)
    }

    override fun read(buf: ByteBuffer): Backdrop {
        // The Rust code always writes pointers as 8 bytes, and will
        // fail to compile if they don't fit.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: Backdrop) = 8UL

    override fun write(value: Backdrop, buf: ByteBuffer) {
        // The Rust code always expects pointers written as 8 bytes,
        // and will fail to compile if they don't fit.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
