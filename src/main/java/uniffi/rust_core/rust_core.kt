/*
 * Exposes the native rust_core functions to Kotlin. Each public wrapper lowers its arguments with
 * an FfiConverter and calls the matching UniffiLib.INSTANCE entry with a fresh
 * UniffiRustCallStatus. It lifts the returned value only after uniffiCheckCallStatus has turned a
 * failed status into an exception. The uniffiTraitInterfaceCall helpers run the other way: they
 * catch Kotlin exceptions and write a status code plus an error buffer for the native caller.
 * findLibraryName supplies the library name, and the contract-version and checksum checks reject a
 * library whose exported interface differs from these bindings.
 */
package uniffi.rust_core

import android.os.Build
import com.sun.jna.Library
import com.sun.jna.Native

/**
 * The trait-interface helpers below write these codes into callStatus.code: 1 when error_buf holds
 * a lowered declared error, and 2 when it holds the lowered text of any other exception. They
 * never write SUCCESS, so a call that completes leaves the code as the caller set it.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/**
 * @suppress
 */
internal inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // The block's result is the value of the whole try expression, and the finally runs
        // whether block returns or throws.
        block(this)
    } finally {
        // Failures in destroy are swallowed so they cannot replace the block's result or its
        // exception. A null receiver skips destroy entirely.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

/**
 * Public interface members begin here.
 */


/**
 * Backend-specific implementation: the platform cleaner from API 34 on, otherwise JNA's.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    AndroidSystemCleaner()
  else
    UniffiJnaCleaner()

/**
 * Generate a fresh secret.
 */
fun alertNewSecret(): ByteArray =
    FfiConverterByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_alert_new_secret(
        _status)
})



/**
 * Sealer: open a sealed body under its secret.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `alertOpen`(`secret`: ByteArray, `sealed`: ByteArray): ByteArray? =
    FfiConverterOptionalByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_alert_open(
        FfiConverterByteArray.lower(`secret`),FfiConverterByteArray.lower(`sealed`),
        _status)
})



/**
 * Sealer: receiver's public key for the given secret.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `alertPublicKey`(`secret`: ByteArray): ByteArray =
    FfiConverterByteArray.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_alert_public_key(
        FfiConverterByteArray.lower(`secret`),
        _status)
})



/**
 * Lowers name to the FFI string form, runs the native call and lifts the returned string. A native
 * panic surfaces as InternalException from uniffiCheckCallStatus.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `oxygenGreeting`(`name`: String): String =
    FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_oxygen_greeting(
        FfiConverterString.lower(`name`),
        _status)
})



/**
 * Follows the same path as oxygenGreeting, but the result is lifted with FfiConverterBoolean.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerIsRegistered`(`home`: String): Boolean =
    FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_is_registered(
        FfiConverterString.lower(`home`),
        _status)
})



/**
 * noticeSecs is unsigned on the Kotlin side and is lowered by FfiConverterULong. Nothing is
 * lifted, so the function yields whatever the native call returns.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerLeave`(`reason`: String, `noticeSecs`: ULong) =

    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_leave(
        FfiConverterString.lower(`reason`),FfiConverterULong.lower(`noticeSecs`),
        _status)
}





/**
 * Uses RunnerException as its error handler, so a declared Rust error is thrown as whatever
 * RunnerException lifts from error_buf. The four strings are lowered in the order home, hub,
 * token, name.
 */
@Throws(RunnerException::class)

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerRegister`(`home`: String, `hub`: String, `token`: String, `name`: String): String =
    FfiConverterString.lift(
    uniffiRustCallWithError(RunnerException) { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_register(
        FfiConverterString.lower(`home`),FfiConverterString.lower(`hub`),FfiConverterString.lower(`token`),FfiConverterString.lower(`name`),
        _status)
})



/**
 * Lifts the native result as a list of strings, so an empty native sequence gives an empty list.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerRunning`(): List<String> =
    FfiConverterSequenceString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_running(
        _status)
})



/**
 * Like runnerRegister, throws RunnerException for declared errors, but lifts nothing from the
 * result.
 */
@Throws(RunnerException::class)

@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerServe`(`home`: String) =

    uniffiRustCallWithError(RunnerException) { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_serve(
        FfiConverterString.lower(`home`),
        _status)
}





/**
 * Takes no arguments and lifts nothing. A panic or an unrecognised status code still throws
 * InternalException.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerStop`() =

    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_stop(
        _status)
}





/**
 * Lowers home as runnerIsRegistered does and lifts a list of strings as runnerRunning does.
 */
@Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNUSED_VARIABLE")
fun `runnerTiers`(`home`: String): List<String> =
    FfiConverterSequenceString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_rust_core_fn_func_runner_tiers(
        FfiConverterString.lower(`home`),
        _status)
})






/**
 * Creates a new status for each call and lets callback hand it to the native function, then checks
 * it. The return value is captured before the check, so a failed call throws and the captured
 * value is never returned.
 */
internal inline fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus();
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * Uses UniffiNullRustCallStatusErrorHandler for functions that declare no error type. Panics and
 * unknown codes are still handled by uniffiCheckCallStatus.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * A success status returns silently. A declared error is thrown through errorHandler.lift, and a
 * panic becomes InternalException. Any other code is reported with its numeric value.
 */
internal fun <E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may arrive with an empty error buffer. Only a non-empty buffer is lifted as the
        // message; otherwise the fixed text is used.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Runs a Kotlin implementation on behalf of a native caller, passing the result of makeCall to
 * writeReturn. Only Exception is caught, so other Throwables propagate. For example, an
 * IllegalStateException sets code 2 and lowers its toString() text into error_buf.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * E is reified so that the is E check works at run time. An exception of the declared type is
 * lowered by lowerError and reported as code 1. Any other Exception is reported as code 2 with its
 * text.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}
/**
 * @suppress
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 26
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_rust_core_uniffi_contract_version()
    // The bindings expect contract version 26, and any other value reported by the library makes
    // this throw.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
/**
 * @suppress
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Checks 11 functions, then 6 backdrop methods, then 3 backdrop constructors against Short
    // constants fixed in these bindings. The first mismatch throws, and the remaining checks are
    // skipped.
    if (lib.uniffi_rust_core_checksum_func_alert_new_secret() != 24377.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_alert_open() != 4178.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_alert_public_key() != (-3797).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_oxygen_greeting() != 8799.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_is_registered() != 26807.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_leave() != (-31391).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_register() != 19535.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_running() != (-27989).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_serve() != (-6108).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_stop() != (-5489).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_func_runner_tiers() != 17617.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_method_backdrop_colours() != 244.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_method_backdrop_frame() != (-7474).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_method_backdrop_label() != (-10545).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_method_backdrop_point() != 21825.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_method_backdrop_resize() != 323.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_method_backdrop_step() != 12978.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_constructor_backdrop_adrift() != (-5010).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_constructor_backdrop_mark() != 27260.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rust_core_checksum_constructor_backdrop_sky() != (-18946).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    return libOverride ?: "rust_core"
}

/**
 * Lib is reified so that its class can be passed to Native.load, which maps the library loaded
 * under the resolved name onto that interface.
 */
internal inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}
