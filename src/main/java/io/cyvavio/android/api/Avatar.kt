package io.cyvavio.android.api

/** A person's or organisation's picture, or the identicon the hub draws for them. */
sealed interface Avatar {
    class Picture(val bytes: ByteArray) : Avatar

    /** Filled [cells] `(x, y)` of a 7×7 grid, inked in [hue] (0..360). */
    data class Identicon(val hue: Float, val cells: List<Pair<Int, Int>>) : Avatar

    companion object {
        private val hsl = Regex("hsl\\(\\s*([0-9.]+)")
        private val rect = Regex("<rect\\s+x=\"(\\d+)\"\\s+y=\"(\\d+)\"")

        /** A raster image, the hub's SVG identicon, or null for anything else. */
        fun parse(contentType: String?, bytes: ByteArray): Avatar? {
            val type = contentType?.substringBefore(';')?.trim()?.lowercase() ?: return null
            if (type == "image/svg+xml") {
                val svg = bytes.decodeToString()
                val hue = hsl.find(svg)?.groupValues?.get(1)?.toFloatOrNull() ?: return null
                return Identicon(hue, rect.findAll(svg).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList())
            }
            return if (type.startsWith("image/")) Picture(bytes) else null
        }
    }
}
