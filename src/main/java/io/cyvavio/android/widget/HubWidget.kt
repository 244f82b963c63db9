package io.cyvavio.android.widget

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.material3.ColorProviders
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider as WidgetColorProvider
import io.cyvavio.android.CyvaVioApp
import io.cyvavio.android.MainActivity
import io.cyvavio.android.R
import io.cyvavio.android.api.UserSky
import io.cyvavio.android.ui.theme.darkBad
import io.cyvavio.android.ui.theme.darkColorScheme
import io.cyvavio.android.ui.theme.darkOk
import io.cyvavio.android.ui.theme.darkWarn
import io.cyvavio.android.ui.theme.lightBad
import io.cyvavio.android.ui.theme.lightColorScheme
import io.cyvavio.android.ui.theme.lightOk
import io.cyvavio.android.ui.theme.lightWarn
import kotlinx.coroutines.coroutineScope

class HubWidget : GlanceAppWidget() {

  /** Renders [Content] once, at the widget's exact current size. */
  override val sizeMode: SizeMode = SizeMode.Exact

  /**
   * Data is loaded once, before composition; the content shows that snapshot until Glance runs
   * provideGlance again.
   */
  override suspend fun provideGlance(context: Context, id: GlanceId) {
    // Assumes the application object is CyvaVioApp; any other class makes this cast throw.
    val sessions = (context.applicationContext as CyvaVioApp).container.sessions
    val api = sessions.api()
    val jobs = WidgetData.runnerJobs()

    // coroutineScope returns only once every coroutine started inside has finished; a failing
    // child cancels the rest and rethrows here.
    val data = coroutineScope { loadWidgetData(api, jobs) }
    provideContent {
      // Both schemes are given, so GlanceTheme.colors picks day or night from the system mode.
      GlanceTheme(colors = ColorProviders(light = lightColorScheme, dark = darkColorScheme)) {
        Content(data)
      }
    }
  }
}

/**
 * Each provider pairs a day and a night colour; Glance chooses between them when drawing.
 */
private val ok: WidgetColorProvider = ColorProvider(lightOk, darkOk)

private val bad: WidgetColorProvider = ColorProvider(lightBad, darkBad)

private val warn: WidgetColorProvider = ColorProvider(lightWarn, darkWarn)

/**
 * At night the headline is plain white rather than the dark scheme's onSurface.
 */
private val headline: WidgetColorProvider = ColorProvider(lightColorScheme.onSurface, Color.White)

/**
 * Translucent surfaceVariant, at 55% alpha by day and 50% by night.
 */
private val scrim: WidgetColorProvider =
    ColorProvider(lightColorScheme.surfaceVariant.copy(alpha = 0.55f), darkColorScheme.surfaceVariant.copy(alpha = 0.5f))

@Composable
internal fun Content(data: WidgetData) {
    // Title style, for the header line.
    val title = TextStyle(color = headline, fontSize = 15.sp, fontWeight = FontWeight.Bold)

    // These follow GlanceTheme, while the title uses the fixed headline colour.
    val name = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp)
    val meta = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 12.sp)

    // The size this instance is actually drawn at, so the art is rendered for
    // the pane it fills.
    val context = LocalContext.current
    // With SizeMode.Exact this is the real size of this instance, in dp.
    val size = LocalSize.current

    // The image follows the system night mode, read from uiMode.
    val dark = (context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val density = context.resources.displayMetrics.density
    // Art is drawn only when signed in; dp times density gives pixels, so 250 dp at density 2 is
    // 500 px.
    val image = if (data.signedIn) skyImage(data.sky, size.width.value, size.height.value, density, dark) else null

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(16.dp)
            .background(GlanceTheme.colors.surfaceVariant)
            .clickable(actionStartActivity<MainActivity>()),
    ) {
        // Without art no scrim is drawn either, leaving the surfaceVariant plate.
        if (image != null) {
            // The sky art, cropped to fill, and scrimmed so the text holds
            // over it.
            Image(
                provider = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = GlanceModifier.fillMaxSize(),
            )
            // Drawn after the image so it sits above the art and below the text column.
            Box(modifier = GlanceModifier.fillMaxSize().background(scrim)) {}
        }
        Column(modifier = GlanceModifier.fillMaxSize().padding(12.dp)) {
            Body(data, title, name, meta)
        }
    }
}

// Renders the sky art at the widget's pixel size; null when there is no frame
// for it or drawing fails, so the plate shows bare.
private fun skyImage(sky: UserSky?, widthDp: Float, heightDp: Float, density: Float, dark: Boolean): ImageProvider? {
    // Any Throwable, including a failed bitmap allocation, ends in null.
    try {
        val frame = SkyBitmap.frame(sky, widthDp, heightDp, dark)
        if (frame != null) {
            // Pixel sizes truncate toward zero and are clamped to at least 1.
            return ImageProvider(
                SkyBitmap.render(
                    frame,
                    (widthDp * density).toInt().coerceAtLeast(1),
                    (heightDp * density).toInt().coerceAtLeast(1),
                    density,
                    dark,
                ),
            )
        }
    } catch (e: Throwable) {
    }
    return null
}

@Composable
private fun Body(data: WidgetData, title: TextStyle, name: TextStyle, meta: TextStyle) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                provider = ImageProvider(R.drawable.mark),
                contentDescription = null,
                modifier = GlanceModifier.size(width = 28.dp, height = 14.dp),
            )
            Spacer(modifier = GlanceModifier.width(6.dp))
            // The weight takes the spare width, pushing the counts to the right end.
            Text(text = "CyvaVio", style = title, modifier = GlanceModifier.defaultWeight())
            if (data.signedIn) Counts(data)
        }
        Spacer(modifier = GlanceModifier.height(6.dp))
        if (!data.signedIn) {
            Text(text = "Sign in to see your runs, inbox and reviews.", style = meta)
        } else {
            Column(modifier = GlanceModifier.fillMaxWidth()) {
                // With no runs the loop below draws nothing, so this line stands alone.
                if (data.runs.isEmpty()) {
                    Text(text = "No runs yet.", style = meta)
                }
                data.runs.forEach { r ->
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 10 dp square with a 5 dp radius draws a circle.
                        Box(
                            modifier = GlanceModifier
                                .size(10.dp)
                                .cornerRadius(5.dp)
                                .background(colourOf(r.run.status)),
                        ) {}
                        Spacer(modifier = GlanceModifier.width(8.dp))
                        // One line with weight, so a long name is cut before it crowds out the
                        // status.
                        Text(
                            text = "${r.repository} #${r.run.number}",
                            style = name,
                            maxLines = 1,
                            modifier = GlanceModifier.defaultWeight(),
                        )
                        Text(text = r.run.status, style = meta)
                    }
                }
            }
            // Order matters: the weighted spacer after this pushes health and runner to the foot,
            // runner last.
            NeedsYou(data, name)
            // Filler, so the health strip rests at the foot.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Health(data, meta)
            // This phone as a runner, last.
            Runner(data)
        }
    }
}

// The counts jump somewhere: the inbox, the sole pending review, the sole
// assigned issue, else the dashboard.
@Composable
private fun Counts(data: WidgetData) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each count appears only when its value is non-null; unread is already a Long.
        data.unread?.let { Count(R.drawable.widget_inbox, "unread", it, WidgetTaps.action("inbox")) }
        data.reviews?.let {
            val only = data.onlyReview
            // A single pending review opens directly; any other number opens the dashboard.
            val action = if (only != null) WidgetTaps.action("proposal", only.repository, only.number)
                else WidgetTaps.action("dashboard")
            Count(R.drawable.widget_proposal, "to review", it.toLong(), action)
        }
        data.assigned?.let {
            val only = data.onlyAssigned
            val action = if (only != null) WidgetTaps.action("issue", only.repository, only.number)
                else WidgetTaps.action("dashboard")
            Count(R.drawable.widget_issue, "assigned", it.toLong(), action)
        }
    }
}

@Composable
private fun Runner(data: WidgetData) {
    // No runner row when runnerJobs is null; an empty list still shows "Waiting for jobs".
    val jobs = data.runnerJobs ?: return
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clickable(WidgetTaps.action("account")),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The runner mark, tinted as a passed run.
        Image(
            provider = ImageProvider(R.drawable.widget_runner),
            contentDescription = "This phone runs",
            modifier = GlanceModifier.size(13.dp),
            colorFilter = ColorFilter.tint(ok),
        )
        Spacer(modifier = GlanceModifier.width(6.dp))
        Text(
            text = runnerLine(jobs),
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 12.sp),
            maxLines = 1,
        )
    }
}

// The top items in each attention area, so the widget says which proposal and
// which issue wait.
@Composable
private fun NeedsYou(data: WidgetData, style: TextStyle) {
    val review = data.topReview
    val assigned = data.topAssigned
    // The whole section is skipped when neither item exists.
    if (review == null && assigned == null) return
    Column(modifier = GlanceModifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            text = "Needs you",
            style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold),
        )
        if (review != null) NeedLine(R.drawable.widget_proposal, "Review ${review.repository} #${review.number}: ${review.title}", style, WidgetTaps.action("proposal", review.repository, review.number))
        if (assigned != null) NeedLine(R.drawable.widget_issue, "${assigned.repository} #${assigned.number}: ${assigned.title}", style, WidgetTaps.action("issue", assigned.repository, assigned.number))
    }
}

@Composable
private fun NeedLine(icon: Int, text: String, style: TextStyle, tap: Action) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp).clickable(tap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The item's glyph beside its line, as beside each count above.
        Image(
            provider = ImageProvider(icon),
            contentDescription = null,
            modifier = GlanceModifier.size(13.dp),
            colorFilter = ColorFilter.tint(headline),
        )
        Spacer(modifier = GlanceModifier.width(8.dp))
        Text(text = text, style = style, maxLines = 1)
    }
}

// The fleet at a glance: the hub's health strip at widget scale.
@Composable
private fun Health(data: WidgetData, style: TextStyle) {
    // No strip or label at all when no run has finished.
    val label = HealthStrip.summary(data.health) ?: return
    // Drawn as a bitmap across the widget's width less its padding.
    val size = LocalSize.current
    val ctx = LocalContext.current
    val dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    val density = ctx.resources.displayMetrics.density
    val image = runCatching {
        // Width is the widget less its 12 dp padding on each side: 300 dp at density 2 gives 552
        // px; height is 10 dp. A failed render leaves only the label.
        ImageProvider(HealthStrip.render(data.health, ((size.width.value - 24f) * density).toInt(), (10f * density).toInt(), density, dark))
    }.getOrNull()

    Column(
        modifier = GlanceModifier.fillMaxWidth().clickable(actionStartActivity<MainActivity>()),
    ) {
        if (image != null) {
            // FillBounds stretches the bitmap to exactly fill the 10 dp box.
            Image(
                provider = image,
                contentDescription = label,
                contentScale = ContentScale.FillBounds,
                modifier = GlanceModifier.fillMaxWidth().height(10.dp),
            )
        }
        Spacer(modifier = GlanceModifier.height(3.dp))
        Text(text = label, style = style, maxLines = 1)
    }
}

/**
 * One job shows its own text; two or more show only the count, such as "3 jobs".
 */
fun runnerLine(jobs: List<String>): String = when (jobs.size) {
    0 -> "Waiting for jobs"
    1 -> jobs[0]
    else -> "${jobs.size} jobs"
}

@Composable
private fun Count(icon: Int, what: String, n: Long, action: Action) {
    // A zero count is drawn in the muted onSurfaceVariant tint.
    val muted = n == 0L
    val tint = if (muted) GlanceTheme.colors.onSurfaceVariant else headline
    Row(
        modifier = GlanceModifier.padding(start = 12.dp).clickable(action),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            provider = ImageProvider(icon),
            contentDescription = "$n $what",
            modifier = GlanceModifier.size(14.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        Spacer(modifier = GlanceModifier.width(4.dp))
        Text(text = "$n", style = TextStyle(color = tint, fontSize = 13.sp, fontWeight = FontWeight.Bold))
    }
}

// The same statuses the hub colours by, from the brand palette rather than
// the wallpaper, day and night.
private fun colourOf(status: String): WidgetColorProvider = when (status) {
    "passed" -> ok
    "running", "queued" -> warn
    "failed", "error" -> bad
    else -> ColorProvider(Color.Gray, Color.Gray)
}
