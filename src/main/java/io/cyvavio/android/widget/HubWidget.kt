package io.cyvavio.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.material3.ColorProviders
import io.cyvavio.android.CyvaVioApp
import io.cyvavio.android.ui.theme.darkColorScheme
import io.cyvavio.android.ui.theme.lightColorScheme

class HubWidget : GlanceAppWidget() {

  /** Renders [Content] once, at the widget's exact current size. */
  override val sizeMode: SizeMode = SizeMode.Exact

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val sessions = (context.applicationContext as CyvaVioApp).container.sessions
    val api = sessions.api()
    val jobs = WidgetData.runnerJobs()

    val data = WidgetData.load(api, jobs)
    provideContent {
      GlanceTheme(colors = ColorProviders(light = lightColorScheme, dark = darkColorScheme)) {
        Content(data)
      }
    }
  }
}
