/*
 * Defines the three records passed across the boundary and the converters that serialize them
 * field by field in declaration order. Each field is delegated to the primitive, string or
 * byte-array converter. Reading must take the fields in the same order write puts them, since
 * nothing in the bytes names a field.
 */
package uniffi.rust_core

import java.nio.ByteBuffer

/**
 * One frame of a backdrop scene: the marks (8 little-endian floats each) and the links (12 each).
 */
data class BackdropFrame (
    var `marks`: ByteArray, 
    var `links`: ByteArray
) {
    
    /**
     * Because this is a data class with ByteArray properties, equals and hashCode compare the
     * arrays by reference, not by content.
     */
    companion object
}

/**
 * @suppress
 */
public object FfiConverterTypeBackdropFrame: FfiConverterRustBuffer<BackdropFrame> {
    override fun read(buf: ByteBuffer): BackdropFrame {
        return BackdropFrame(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * Each array carries its own 4-byte prefix: 16 bytes of marks and 24 of links reserve 4 + 16 +
     * 4 + 24 = 48.
     */
    override fun allocationSize(value: BackdropFrame) = (
            FfiConverterByteArray.allocationSize(value.`marks`) +
            FfiConverterByteArray.allocationSize(value.`links`)
    )

    override fun write(value: BackdropFrame, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`marks`, buf)
            FfiConverterByteArray.write(value.`links`, buf)
    }
}



/**
 * The name of the mark under the pointer, and where that mark is.
 */
data class BackdropLabel (
    var `text`: String, 
    var `x`: Float, 
    var `y`: Float
) {
    
    companion object
}

/**
 * @suppress
 */
public object FfiConverterTypeBackdropLabel: FfiConverterRustBuffer<BackdropLabel> {
    override fun read(buf: ByteBuffer): BackdropLabel {
        return BackdropLabel(
            FfiConverterString.read(buf),
            FfiConverterFloat.read(buf),
            FfiConverterFloat.read(buf),
        )
    }

    /**
     * Only the text part is an estimate: "ab" reserves 4 + 6 + 4 + 4 = 18, though write puts 4 + 2
     * + 4 + 4 = 14.
     */
    override fun allocationSize(value: BackdropLabel) = (
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterFloat.allocationSize(value.`x`) +
            FfiConverterFloat.allocationSize(value.`y`)
    )

    override fun write(value: BackdropLabel, buf: ByteBuffer) {
            FfiConverterString.write(value.`text`, buf)
            FfiConverterFloat.write(value.`x`, buf)
            FfiConverterFloat.write(value.`y`, buf)
    }
}



/**
 * An event in a sky: the index of its repository, its kind, its age in days and a weight.
 */
data class SkyEvent (
    var `repo`: UInt, 
    var `kind`: UInt, 
    var `ageDays`: Float, 
    var `weight`: UInt
) {
    
    companion object
}

/**
 * @suppress
 */
public object FfiConverterTypeSkyEvent: FfiConverterRustBuffer<SkyEvent> {
    override fun read(buf: ByteBuffer): SkyEvent {
        return SkyEvent(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterFloat.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Every field is fixed-width, so each SkyEvent takes exactly 16 bytes, whatever its values.
     */
    override fun allocationSize(value: SkyEvent) = (
            FfiConverterUInt.allocationSize(value.`repo`) +
            FfiConverterUInt.allocationSize(value.`kind`) +
            FfiConverterFloat.allocationSize(value.`ageDays`) +
            FfiConverterUInt.allocationSize(value.`weight`)
    )

    /**
     * The order repo, kind, ageDays, weight must match read, which rebuilds the constructor
     * arguments positionally.
     */
    override fun write(value: SkyEvent, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`repo`, buf)
            FfiConverterUInt.write(value.`kind`, buf)
            FfiConverterFloat.write(value.`ageDays`, buf)
            FfiConverterUInt.write(value.`weight`, buf)
    }
}
