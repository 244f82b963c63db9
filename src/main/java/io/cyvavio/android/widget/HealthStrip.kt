package io.cyvavio.android.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.graphics.toArgb
import io.cyvavio.android.ui.theme.darkBad
import io.cyvavio.android.ui.theme.darkOk
import io.cyvavio.android.ui.theme.darkWarn
import io.cyvavio.android.ui.theme.lightBad
import io.cyvavio.android.ui.theme.lightOk
import io.cyvavio.android.ui.theme.lightWarn

/**
 * The pass-rate strip, drawn to a [Bitmap] for the widget.
 */
object HealthStrip {

  /** The most bars drawn. */
  const val MAX: Int = 30

  /** How a status is drawn; an unknown status falls to [Other]. */
  enum class Kind { Passed, Failed, Live, Other }

  /**
   * Matching is exact and case-sensitive; "error" counts as failed, and anything unlisted is
   * Other.
   */
  fun kind(status: String): Kind = when (status) {
    "passed" -> Kind.Passed
    "failed", "error" -> Kind.Failed
    "queued", "running" -> Kind.Live
    else -> Kind.Other
  }

  /** The pass percentage over resolved runs, or null with no resolved run. */
  fun summary(statuses: List<String>): String? {
    // Only passed and failed runs count; live and unknown ones are left out of the rate.
    val resolved = statuses.count { kind(it) == Kind.Passed || kind(it) == Kind.Failed }
    if (resolved == 0) return null
    // Integer percentage rounded half up: 2 of 3 passed gives (200 + 1) / 3 = 67.
    val pct = (statuses.count { kind(it) == Kind.Passed } * 100 + resolved / 2) / resolved
    return if (resolved == 1) "$pct% of the last finished run passed"
    else "$pct% of the last $resolved finished runs passed"
  }

  fun render(
    statuses: List<String>,
    width: Int,
    height: Int,
    density: Float,
    dark: Boolean,
  ): Bitmap {
    // createBitmap rejects zero or negative sizes, so each side is clamped to at least 1.
    val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // At most MAX bars, in reverse order, packed against the right edge.
    val bars = statuses.take(MAX).reversed()
    if (bars.isNotEmpty()) {
      val gap = 2 * density
      // Widths are sized as if all MAX bars were drawn, so bars keep one width however few there
      // are; width 300 at density 2 gives gap 4 and (300 - 116) / 30 ≈ 6.13.
      val barWidth = ((width - gap * (MAX - 1)) / MAX).coerceAtLeast(1f)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
      // Starts the row so the last bar ends at the right edge.
      var left = width - (barWidth * bars.size + gap * (bars.size - 1))
      for (status in bars) {
        paint.color = colour(kind(status), dark)
        canvas.drawRoundRect(RectF(left, 0f, left + barWidth, height.toFloat()), 1.5f * density, 1.5f * density, paint)
        left += barWidth + gap
      }
    }
    return bitmap
  }

  // Bar colour for a kind in the light or dark palette; unresolved runs are translucent white or black.
  private fun colour(kind: Kind, dark: Boolean): Int = when (kind) {
    Kind.Passed -> (if (dark) darkOk else lightOk).toArgb()
    Kind.Failed -> (if (dark) darkBad else lightBad).toArgb()
    Kind.Live -> (if (dark) darkWarn else lightWarn).toArgb()
    Kind.Other -> if (dark) 0x66FFFFFF else 0x55000000
  }
}
