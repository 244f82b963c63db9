package io.cyvavio.android.ui.backdrop

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.cyvavio.android.ui.theme.LocalStatusColors
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt
import uniffi.rust_core.Backdrop
import uniffi.rust_core.BackdropLabel

private const val HALF_RATE_AFTER_S = 3.0
private const val STOP_AFTER_S = 120.0

/**
 * An animated backdrop drawn from a core [Backdrop] scene, with [content] on top.
 *
 * Touch steers the scene and wakes it. Three seconds after the last touch it steps only every
 * other frame, and two minutes after it the loop ends once the scene has settled. When animations
 * are off or battery saver is on, the scene is made still and runs only while it is moving.
 */
@Composable
fun Backdrop(key: Any?, make: (still: Boolean) -> Backdrop, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // Previews get only the content, with no core scene.
    if (LocalInspectionMode.current) {
        Box(modifier, contentAlignment = Alignment.TopStart) { content() }
        return
    }
    val context = LocalContext.current
    // This is read once per context, so a later settings change is not seen until the context
    // changes.
    val still = remember(context) { backdropStill(context) }
    val backdrop = remember(key, still) { make(still) }
    // Disposal runs when the scene is replaced or leaves composition, so each core scene is
    // destroyed exactly once.
    DisposableEffect(backdrop) { onDispose { backdrop.destroy() } }

    val colours = backdropColours()
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val density = LocalDensity.current.density

    var size by remember { mutableStateOf(IntSize.Zero) }
    val frame = remember(backdrop) { mutableStateOf(Frame.EMPTY) }
    val label = remember(backdrop) { mutableStateOf<BackdropLabel?>(null) }
    // Idle time counts from when the scene was made until the first touch.
    val touchedAt = remember(backdrop) { mutableLongStateOf(System.nanoTime()) }
    val running = remember(backdrop) { mutableStateOf(false) }
    val wake = remember(backdrop) { mutableIntStateOf(0) }

    LaunchedEffect(backdrop, colours) { backdrop.colours(colours) }

    // One loop per scene, size, theme and wake; it also ends on its own once the scene settles.
    LaunchedEffect(backdrop, size, colours, wake.intValue) {
        // Before the first layout the size is zero and the scene is not started.
        if (size == IntSize.Zero) return@LaunchedEffect
        // The core works in dp, e.g. 1080 px at density 2.75 is about 392.7.
        backdrop.resize(size.width / density, size.height / density)
        running.value = true

        // The first step after every (re)start gets dt 0, so time spent stopped never shows up as
        // a jump.
        var last = -1L
        var tick = 0
        while (isActive) {
            val drawn = withFrameNanos { now ->
                val idle = (System.nanoTime() - touchedAt.longValue) / 1e9

                // A while after the last touch, step only every other frame (unless still).
                tick += 1
                // A skipped frame returns true so the loop survives it, and it leaves last
                // untouched so the next dt covers both frames.
                if (!still && idle > HALF_RATE_AFTER_S && tick % 2 == 1) return@withFrameNanos true

                // dt spans any skipped frame, so the scene keeps its speed at the lower rate.
                val dt = if (last < 0) 0f else ((now - last) / 1e9).toFloat()
                last = now
                val moving = backdrop.step(dt)
                frame.value = Frame.of(backdrop.frame())
                label.value = backdrop.label()

                // Returning false ends the loop. A still scene runs only while it moves. Otherwise
                // it keeps running for two minutes after the last touch, and after that only while
                // the scene still moves.
                if (still) moving else idle < STOP_AFTER_S || moving
            }
            if (!drawn) break
        }
        running.value = false
    }

    Box(
        modifier
            .clipToBounds()
            .onSizeChanged { size = it }
            .pointerInput(backdrop) {
                awaitPointerEventScope { trackPointer(backdrop, density, touchedAt, running, wake) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) { drawBackdrop(frame.value, density, dark) }
        Label(label.value, density)
        content()
    }
}

/**
 * Turns a premultiplied RGBA colour from the core into a straight Compose [Color]; zero alpha
 * gives transparent.
 */
internal fun straight(r: Float, g: Float, b: Float, a: Float): Color =
    if (a <= 0f) Color.Transparent
    else Color(
        (r / a).coerceIn(0f, 1f),
        (g / a).coerceIn(0f, 1f),
        (b / a).coerceIn(0f, 1f),
        a.coerceIn(0f, 1f),
    )

/** One path reused for the polygon marks, so drawing a frame allocates none. */
private val path = Path()

private fun DrawScope.drawBackdrop(frame: Frame, density: Float, dark: Boolean) {
    // Links first, under the marks: 12 floats each, two endpoints with their premultiplied colours.
    val l = frame.links
    var j = 0
    // A trailing partial record of fewer than 12 floats is ignored; the same holds for marks
    // below.
    while (j + 12 <= l.size) {
        val p = Offset(l[j] * density, l[j + 1] * density)
        val q = Offset(l[j + 6] * density, l[j + 7] * density)
        // Gradient stops are straight colours, so undo the premultiplication first.
        val a = straight(l[j + 2], l[j + 3], l[j + 4], l[j + 5])
        val b = straight(l[j + 8], l[j + 9], l[j + 10], l[j + 11])
        // A stroke width of density is 1 dp.
        drawLine(Brush.linearGradient(listOf(a, b), start = p, end = q), p, q, strokeWidth = density)
        j += 12
    }

    // Marks: 8 floats each, centre, radius, shape id and premultiplied colour.
    val m = frame.marks
    var i = 0
    while (i + 8 <= m.size) {
        val c = Offset(m[i] * density, m[i + 1] * density)
        val r = m[i + 2] * density
        val glow = straight(m[i + 4], m[i + 5], m[i + 6], m[i + 7])
        // A dark-theme halo is drawn only for strong marks, at 2.6 times the radius: alpha 0.85
        // gives a halo alpha of 0.119.
        if (dark && glow.alpha > 0.5f) drawCircle(glow.copy(0.14f * glow.alpha), r * 2.6f, c)
        // The shape id arrives as a float and is rounded. Unknown ids draw a square.
        drawMark(c, r, m[i + 3].roundToInt(), glow)
        i += 8
    }
}

// Mark shape ids as the core sends them.
internal const val CIRCLE = 0
internal const val LOZENGE = 1
internal const val HOLLOW = 2
internal const val STAR_SHAPE = 3
internal const val TARGET = 4

// A four-point star, outer and inner vertices alternating, on a unit radius.
val STAR = floatArrayOf(
    1.0f, 0.0f, 0.22222222f, 0.22222222f, 0.0f, 1.0f, -0.22222222f, 0.22222222f,
    -1.0f, 0.0f, -0.22222222f, -0.22222222f, 0.0f, -1.0f, 0.22222222f, -0.22222222f,
)

private fun DrawScope.drawMark(c: Offset, s: Float, shape: Int, color: Color) {
    when (shape) {
        CIRCLE -> drawCircle(color, s, c)
        // Unit vertices scaled by s / 0.85: s = 10 puts the points about 11.8 from the centre.
        LOZENGE -> drawPolygon(c, color, floatArrayOf(1f, 0f, 0f, 1f, -1f, 0f, 0f, -1f), s / 0.85f)
        // The stroke is centred on 0.72s with width 0.56s, so the ring spans 0.44s to 1.0s: s = 10
        // fills radii 4.4 to 10.
        HOLLOW -> drawCircle(color, s * 0.72f, c, style = Stroke(s * 0.56f))
        STAR_SHAPE -> drawPolygon(c, color, STAR, s)
        // The ring spans 0.73s to 0.97s, just inside the circle's own radius.
        TARGET -> drawCircle(color, s * 0.85f, c, style = Stroke(s * 0.24f))
        else -> {
            // The half-side is s / 1.15, so s = 10 gives a square about 17.4 across.
            val w = s / 1.15f
            drawRect(color, topLeft = Offset(c.x - w, c.y - w), size = Size(w * 2, w * 2))
        }
    }
}

/** Fills a polygon given as unit vertices around [c], scaled by [r], using the shared [path]. */
private fun DrawScope.drawPolygon(c: Offset, color: Color, verts: FloatArray, r: Float) {
    // The path is shared, so it must be cleared of the previous polygon. Vertices come as x, y
    // pairs, at least one pair.
    path.reset()
    path.moveTo(c.x + verts[0] * r, c.y + verts[1] * r)
    var k = 2
    while (k < verts.size) {
        path.lineTo(c.x + verts[k] * r, c.y + verts[k + 1] * r)
        k += 2
    }
    path.close()
    drawPath(path, color)
}

/** The colours the scene draws with, flattened to RGBA floats, for the current theme. */
@Composable
private fun backdropColours(): List<Float> {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val st = LocalStatusColors.current
    val (far, near, line) = if (dark)
        Triple(Color(0x00, 0xE0, 0xF0).copy(0.12f), Color(0x00, 0xF0, 0xFF).copy(0.85f), Color(0x00, 0xF0, 0xFF).copy(0.35f))
    else
        Triple(Color(0x5F, 0x6A, 0x81).copy(0.18f), Color(0x00, 0x64, 0xE0).copy(0.70f), Color(0x00, 0x64, 0xE0).copy(0.25f))
    return remember(dark, st) {
        // Six colours of four floats each, 24 in all, in this order: far, near, line, ok, warn,
        // bad.
        listOf(far, near, line, st.ok, st.warn, st.bad).flatMap { listOf(it.red, it.green, it.blue, it.alpha) }
    }
}

/**
 * Whether the backdrop should hold still: animations are turned off in the system settings, or
 * battery saver is on.
 */
private fun backdropStill(context: Context): Boolean {
    val animators = Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    )
    val power = context.getSystemService(PowerManager::class.java)
    // A scale of exactly 0 means animations are off. The scale defaults to 1 when unset, and a
    // missing power service counts as saver off.
    return animators == 0f || power?.isPowerSaveMode == true
}

/**
 * The label of the mark the core names, centred above its point from the label's measured size,
 * fading in and out.
 */
@Composable
private fun Label(label: BackdropLabel?, density: Float) {
    // Keeps the last label so it can fade out after the core clears it.
    val held = remember { arrayOfNulls<BackdropLabel>(1) }
    // held is not state, so writing it never triggers recomposition.
    if (label != null) held[0] = label
    val shown by animateFloatAsState(if (label != null) 1f else 0f, tween(220), label = "label")
    val l = held[0] ?: return
    var measured by remember { mutableStateOf(IntSize.Zero) }
    Surface(
        modifier = Modifier
            .offset {
                // Until the first measure the size is zero, so the label's top-left sits at the
                // point. After that it is centred with its bottom 8 dp above.
                IntOffset(
                    (l.x * density - measured.width / 2f).roundToInt(),
                    (l.y * density - measured.height - 8f * density).roundToInt(),
                )
            }
            .onSizeChanged { measured = it }
            .alpha(shown),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
        tonalElevation = 2.dp,
    ) {
        Text(
            l.text,
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
