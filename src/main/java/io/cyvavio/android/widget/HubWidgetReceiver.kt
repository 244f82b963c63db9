/*
 * Binds a Glance app widget receiver to a HubWidget instance, created once per receiver object.
 */
package io.cyvavio.android.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * The receiver that hosts [HubWidget].
 */
class HubWidgetReceiver : GlanceAppWidgetReceiver() {
  override val glanceAppWidget: GlanceAppWidget = HubWidget()
}
