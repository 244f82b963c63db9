// Stand-in for Glance's app widgets (androidx.glance.appwidget, Google's Maven only). provideContent keeps the
// widget's content on it for the host to show (a device's launcher shows it as RemoteViews); updateAll runs
// provideGlance again for each widget of that kind the host placed, as the launcher's update does.
package androidx.glance.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.then
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

sealed interface SizeMode {
    /** The content is made for the exact size the widget is shown at. */
    data object Exact : SizeMode
    data object Single : SizeMode
}

abstract class GlanceAppWidget {
    open val sizeMode: SizeMode = SizeMode.Single

    abstract suspend fun provideGlance(context: Context, id: GlanceId)

    /** What [provideContent] last kept, for the host to show. */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)
        internal set

    private var id: GlanceId? = null

    /** The host puts this widget on its screen: it is made as the launcher makes a new one. */
    suspend fun place(context: Context) {
        id = GlanceId(placed.size + 1)
        placed += this
        provideGlance(context, id!!)
    }

    internal suspend fun update(context: Context) {
        id?.let { provideGlance(context, it) }
    }

    internal companion object {
        val placed = CopyOnWriteArrayList<GlanceAppWidget>()
    }
}

/** Keeps [content] as the widget's; unlike a device's, it returns once kept. */
fun GlanceAppWidget.provideContent(content: @Composable () -> Unit) {
    this.content = content
}

suspend fun GlanceAppWidget.updateAll(context: Context) {
    GlanceAppWidget.placed.filter { it.javaClass == javaClass }.forEach { it.update(context) }
}

/** The receiver the launcher's widget broadcasts reach; an update redraws this kind's widgets. */
abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
    abstract val glanceAppWidget: GlanceAppWidget

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val done = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try { glanceAppWidget.updateAll(context) } finally { done.finish() }
        }
    }
}

fun GlanceModifier.cornerRadius(radius: Dp): GlanceModifier = then(Modifier.clip(RoundedCornerShape(radius)))
