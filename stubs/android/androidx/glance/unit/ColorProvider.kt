// Stand-in for Glance's ColorProvider (androidx.glance.unit, Google's Maven only): a colour that may differ by
// day and night, resolved against the Context the widget is drawn for.
package androidx.glance.unit

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.LocalContext

interface ColorProvider {
    fun getColor(context: Context): Color
}

/** Whether [context] is in night mode. */
internal fun night(context: Context) =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

@Composable
internal fun ColorProvider.resolve(): Color = getColor(LocalContext.current)
