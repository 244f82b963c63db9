/*
 * Declares the JNA binding to the native rust_core library: each method maps by name to an
 * exported native symbol, and the companion object loads that library on the first access of
 * INSTANCE and checks it before handing it out. Callers pass opaque Pointer handles to the
 * backdrop methods, RustBuffer.ByValue structs for serialized arguments and results, and a
 * UniffiRustCallStatus that the native side fills in with the outcome. The parameterless checksum
 * and contract version functions serve the load step. The rust_future groups form a poll,
 * complete, cancel and free set keyed by a Long handle.
 */
package uniffi.rust_core

import com.sun.jna.Library
import com.sun.jna.Pointer

@Suppress("UNUSED_PARAMETER")
internal interface UniffiLib : Library {
    companion object {
        // Loads the native library and verifies that its contract version and checksums match these bindings
        internal val INSTANCE: UniffiLib by lazy {
            // By default lazy is synchronized, so concurrent first accesses load the library only
            // once; if loading or a check throws, the exception reaches the caller and the next
            // access of INSTANCE runs the whole block again.
            loadIndirect<UniffiLib>(componentName = "rust_core")
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
                }
        }

        /**
         * Built on the first access of CLEANER and then shared through the companion object.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Every native function that takes uniffi_out_err receives it by reference, because JNA passes
     * a Structure parameter as a pointer and reads its fields back after the call, so code and
     * error_buf hold the outcome even when the return type is Unit.
     */
    fun uniffi_rust_core_fn_free_backdrop(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_rust_core_fn_clone_backdrop(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * The three constructors each return a Pointer, which is the type the backdrop methods below
     * take as ptr.
     */
    fun uniffi_rust_core_fn_constructor_backdrop_adrift(`still`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun uniffi_rust_core_fn_constructor_backdrop_mark(`still`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * A RustBuffer.ByValue parameter makes JNA copy the struct itself onto the call, so repos and
     * events travel as buffer structs rather than as pointers to them.
     */
    fun uniffi_rust_core_fn_constructor_backdrop_sky(`repos`: RustBuffer.ByValue,
    `events`: RustBuffer.ByValue,
    `w`: Float,
    `h`: Float,
    `still`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    /**
     * The return type is Unit, so a failure in colours shows only through uniffi_out_err.
     */
    fun uniffi_rust_core_fn_method_backdrop_colours(`ptr`: Pointer,
    `rgbaX6`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * frame and label return their result as a RustBuffer.ByValue struct rather than a primitive,
     * so the Kotlin side has to read its contents from the buffer.
     */
    fun uniffi_rust_core_fn_method_backdrop_frame(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_rust_core_fn_method_backdrop_label(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * x and y are Float and down is a single Byte, matching the width the native symbol expects.
     */
    fun uniffi_rust_core_fn_method_backdrop_point(`ptr`: Pointer,
    `x`: Float,
    `y`: Float,
    `down`: Byte,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_rust_core_fn_method_backdrop_resize(`ptr`: Pointer,
    `w`: Float,
    `h`: Float,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * dt is a Float and the result comes back as a single Byte.
     */
    fun uniffi_rust_core_fn_method_backdrop_step(`ptr`: Pointer,
    `dt`: Float,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * new_secret takes no argument besides the status, while open and public_key take the secret
     * back as a RustBuffer.
     */
    fun uniffi_rust_core_fn_func_alert_new_secret(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_rust_core_fn_func_alert_open(`secret`: RustBuffer.ByValue,
    `sealed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_rust_core_fn_func_alert_public_key(`secret`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_rust_core_fn_func_oxygen_greeting(`name`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_rust_core_fn_func_runner_is_registered(`home`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    /**
     * noticeSecs is a Long, so it crosses as a 64-bit value.
     */
    fun uniffi_rust_core_fn_func_runner_leave(`reason`: RustBuffer.ByValue,
    `noticeSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_rust_core_fn_func_runner_register(`home`: RustBuffer.ByValue,
    `hub`: RustBuffer.ByValue,
    `token`: RustBuffer.ByValue,
    `name`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * running and stop take only the status parameter.
     */
    fun uniffi_rust_core_fn_func_runner_running(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_rust_core_fn_func_runner_serve(`home`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_rust_core_fn_func_runner_stop(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_rust_core_fn_func_runner_tiers(`home`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * None of these version and checksum functions has a status parameter, so they cannot report a
     * failure through UniffiRustCallStatus.
     */
    fun ffi_rust_core_uniffi_contract_version(
    ): Int
    /**
     * There are twenty checksums, one for each constructor, method and func above; free_backdrop
     * and clone_backdrop have none.
     */
    fun uniffi_rust_core_checksum_constructor_backdrop_adrift(
    ): Short
    fun uniffi_rust_core_checksum_constructor_backdrop_mark(
    ): Short
    fun uniffi_rust_core_checksum_constructor_backdrop_sky(
    ): Short
    fun uniffi_rust_core_checksum_method_backdrop_colours(
    ): Short
    fun uniffi_rust_core_checksum_method_backdrop_frame(
    ): Short
    fun uniffi_rust_core_checksum_method_backdrop_label(
    ): Short
    fun uniffi_rust_core_checksum_method_backdrop_point(
    ): Short
    fun uniffi_rust_core_checksum_method_backdrop_resize(
    ): Short
    fun uniffi_rust_core_checksum_method_backdrop_step(
    ): Short
    fun uniffi_rust_core_checksum_func_alert_new_secret(
    ): Short
    fun uniffi_rust_core_checksum_func_alert_open(
    ): Short
    fun uniffi_rust_core_checksum_func_alert_public_key(
    ): Short
    fun uniffi_rust_core_checksum_func_oxygen_greeting(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_is_registered(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_leave(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_register(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_running(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_serve(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_stop(
    ): Short
    fun uniffi_rust_core_checksum_func_runner_tiers(
    ): Short
    /**
     * size is a Long, and the new buffer comes back by value.
     */
    fun ffi_rust_core_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_rust_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_rust_core_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * buf is passed by value as a copy, so the caller's struct is not updated and the grown buffer
     * exists only in the returned value.
     */
    fun ffi_rust_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,
    `additional`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each result type has four functions sharing one Long handle: poll takes a nullable callback
     * plus callbackData, which UniffiRustFutureContinuationCallback receives back as data together
     * with a pollResult Byte; complete yields the typed result and fills uniffi_out_err; cancel
     * and free take only the handle.
     */
    fun ffi_rust_core_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * Unsigned results use the signed Kotlin type of the same width (u8 to Byte, u16 to Short, u32
     * to Int, u64 to Long), so values above the signed maximum arrive negative; for example, 200
     * as u8 reads as -56.
     */
    fun ffi_rust_core_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_rust_core_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_rust_core_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_u16(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_rust_core_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_rust_core_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_u32(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_rust_core_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_rust_core_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_u64(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_rust_core_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_rust_core_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_f32(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_rust_core_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Double
    fun ffi_rust_core_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * The pointer and rust_buffer variants return a Pointer and a RustBuffer.ByValue, while the
     * void variant returns Unit and reports only through the status.
     */
    fun ffi_rust_core_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun ffi_rust_core_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_rust_core_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback?,
    `callbackData`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_free_void(`handle`: Long,
    ): Unit
    fun ffi_rust_core_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus,
    ): Unit
}
