package io.cyvavio.android.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.ui.backdrop.CIRCLE
import io.cyvavio.android.ui.backdrop.Frame
import io.cyvavio.android.ui.backdrop.HOLLOW
import io.cyvavio.android.ui.backdrop.LOZENGE
import io.cyvavio.android.ui.backdrop.STAR
import io.cyvavio.android.ui.backdrop.STAR_SHAPE
import io.cyvavio.android.ui.backdrop.TARGET
import io.cyvavio.android.ui.backdrop.skyEvents
import io.cyvavio.android.ui.backdrop.straight
import io.cyvavio.android.ui.theme.darkBad
import io.cyvavio.android.ui.theme.darkOk
import io.cyvavio.android.ui.theme.darkWarn
import io.cyvavio.android.ui.theme.lightBad
import io.cyvavio.android.ui.theme.lightOk
import io.cyvavio.android.ui.theme.lightWarn
import uniffi.rust_core.Backdrop

/**
 * A sky's backdrop held still: the field is stepped until it settles,
 * then one frame is read and drawn into a bitmap for the home-screen
 * widget.
 */
object SkyBitmap {
  /** Unit diamond vertices, drawn for mark kind 1. */
  private val DIAMOND =
    floatArrayOf(1f, 0f, 0f, 1f, -1f, 0f, 0f, -1f)

  /** Upper bound on settle steps before the frame is read. */
  private const val SETTLE_STEPS = 240

  /** Step interval: one thirtieth of a second. */
  private const val DT = 1f / 30f

  /** Whether [sky] has repos and events to draw. */
  fun drawable(sky: UserSky?): Boolean =
    sky != null && sky.repos.isNotEmpty() && skyEvents(sky).isNotEmpty()

  /**
   * Flattened RGBA components: three backdrop tones followed by the
   * ok / warn / bad status colours of the chosen theme.
   */
  fun colours(dark: Boolean): List<Float> {
    val (first, second, third) =
      if (dark) {
        Triple(
          Color(0, 224, 240).copy(alpha = 0.16f),
          Color(0, 240, 255).copy(alpha = 0.9f),
          Color(0, 240, 255).copy(alpha = 0.35f),
        )
      } else {
        Triple(
          Color(95, 106, 129).copy(alpha = 0.22f),
          Color(0, 100, 224).copy(alpha = 0.75f),
          Color(0, 100, 224).copy(alpha = 0.25f),
        )
      }
    val status =
      if (dark) {
        listOf(darkOk, darkWarn, darkBad)
      } else {
        listOf(lightOk, lightWarn, lightBad)
      }
    // Seven colours of four components give 28 floats, in this fixed order.
    return (listOf(first, second, third) + status).flatMap {
      listOf(it.red, it.green, it.blue, it.alpha)
    }
  }

  /**
   * [sky]'s settled frame at [widthDp] × [heightDp]. `null` when the sky
   * can't be drawn, the size is not positive, or the frame has no marks.
   */
  fun frame(sky: UserSky?, widthDp: Float, heightDp: Float, dark: Boolean): Frame? {
    if (!drawable(sky) || widthDp <= 0f || heightDp <= 0f) return null
    val backdrop = Backdrop.sky(sky!!.repos, skyEvents(sky), widthDp, heightDp, true)
    // The backdrop is closed on every path, including when a colour call, a step or the frame read
    // throws.
    try {
      backdrop.colours(colours(dark))
      // Step until the backdrop reports it has stopped moving, or the bound is hit.
      var steps = 0
      // The bound is tested first, so step is never called a 241st time; 240 steps of 1/30 s is at
      // most 8 seconds of simulated time.
      while (steps < SETTLE_STEPS && backdrop.step(DT)) steps++
      val frame = Frame.of(backdrop.frame())
      return if (frame.marks.isEmpty()) null else frame
    } finally {
      backdrop.close()
    }
  }

  /** [frame] drawn into a [widthPx] × [heightPx] bitmap at [density]. */
  fun render(
    frame: Frame,
    widthPx: Int,
    heightPx: Int,
    density: Float,
    dark: Boolean,
  ): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap), frame, density, dark)
    return bitmap
  }

  private fun draw(canvas: Canvas, f: Frame, density: Float, dark: Boolean) {
    val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      strokeWidth = density
      style = Paint.Style.STROKE
    }
    // Links first, so marks draw over them.
    val l = f.links
    var i = 0
    // Each link is 12 floats (x, y, r, g, b, a for each end); a tail shorter than 12 is ignored.
    while (i + 12 <= l.size) {
      // Positions are in dp; at density 2.5, x = 10 becomes 25 px.
      val v = listOf(l[i], l[i + 1], l[i + 6], l[i + 7]).map { it * density }
      line.shader = LinearGradient(
        v[0], v[1],
        v[2], v[3],
        straight(l[i + 2], l[i + 3], l[i + 4], l[i + 5]).toArgb(),
        straight(l[i + 8], l[i + 9], l[i + 10], l[i + 11]).toArgb(),
        Shader.TileMode.CLAMP,
      )
      canvas.drawLine(v[0], v[1], v[2], v[3], line)
      i += 12
    }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val m = f.marks
    var j = 0
    // Each mark is 8 floats: x, y, radius, kind, then r, g, b, a; a shorter tail is ignored.
    while (j + 8 <= m.size) {
      val x = m[j] * density
      val y = m[j + 1] * density
      val r = m[j + 2] * density
      val c = straight(m[j + 4], m[j + 5], m[j + 6], m[j + 7])
      // In dark mode, strong marks get a faint halo drawn first; alpha 0.9 gives 0.126 at 2.6
      // times the radius.
      if (dark && c.alpha > 0.5f) {
        fill.color = c.copy(alpha = c.alpha * 0.14f).toArgb()
        canvas.drawCircle(x, y, 2.6f * r, fill)
      }
      fill.color = c.toArgb()
      ring.color = c.toArgb()
      // Kind travels as a float, so it is rounded before matching the integer kinds.
      val kind = Math.round(m[j + 3])
      when (kind) {
        CIRCLE -> canvas.drawCircle(x, y, r, fill)
        LOZENGE -> canvas.drawPath(polygon(x, y, DIAMOND, r / 0.85f), fill)
        HOLLOW -> {
          // The stroke is centred on 0.72r with width 0.56r, so the ring spans 0.44r to r.
          ring.strokeWidth = r * 0.56f
          canvas.drawCircle(x, y, r * 0.72f, ring)
        }
        STAR_SHAPE -> canvas.drawPath(polygon(x, y, STAR, r), fill)
        TARGET -> {
          // The ring spans 0.73r to 0.97r.
          ring.strokeWidth = r * 0.24f
          canvas.drawCircle(x, y, r * 0.85f, ring)
        }
        else -> {
          val s = r / 1.15f
          canvas.drawRect(x - s, y - s, x + s, y + s, fill)
        }
      }
      j += 8
    }
  }

  /**
   * The unit array holds x, y pairs, so its size must be even and at least 2.
   */
  private fun polygon(x: Float, y: Float, unit: FloatArray, r: Float) = Path().apply {
    moveTo(x + unit[0] * r, y + unit[1] * r)
    var k = 2
    while (k < unit.size) {
      lineTo(x + unit[k] * r, y + unit[k + 1] * r)
      k += 2
    }
    close()
  }
}
