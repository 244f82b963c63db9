/*
 * Mirrors a native struct that carries only a call status, for results with no value;
 * UniffiByValue passes it by value, and uniffiSetValue copies the status.
 */
package uniffi.rust_core

import com.sun.jna.Structure

/**
 * With no return value, the call status is the only field JNA lays out.
 */
@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureStructVoid(
  @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()
) : Structure() {
  internal class UniffiByValue(
    callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()
  ) : UniffiForeignFutureStructVoid(callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructVoid) {
    callStatus = other.callStatus
  }
}
