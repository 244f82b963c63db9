/*
 * Mirrors a native struct that pairs a 64-bit result with a call status; JNA lays out the fields
 * in the listed order, and UniffiByValue passes the struct by value.
 */
package uniffi.rust_core

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
  @JvmField internal var returnValue: Long = 0,
  @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()
) : Structure() {
  internal class UniffiByValue(
    returnValue: Long = 0,
    callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()
  ) : UniffiForeignFutureStructU64(returnValue, callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructU64) {
    // Long is signed, so unsigned values of 2^63 or more are held as negatives with the same bits.
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
