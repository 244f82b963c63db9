@file:JvmName("ColorKt")

package io.cyvavio.android.ui.theme

import androidx.compose.ui.graphics.Color

// The app's own dark and light palettes.
val DarkBackground = Color(0xFF070C18)
val DarkSurface = Color(0xFF0E1526)
val DarkSurfaceSoft = Color(0xFF141D33)
val DarkInk = Color(0xFFE6ECF7)
val DarkMute = Color(0xFF8592AD)
val DarkLine = Color(0xFF1F2B47)
val DarkPanel = Color(0xFF121B30)
val DarkPanelMid = Color(0xFF16203A)
val DarkPanelHigh = Color(0xFF1B2743)
val DarkPanelHighest = Color(0xFF21304F)
val DarkEdge = Color(0xFF2C3D63)
val DarkAccent = Color(0xFF00E0F0)
val DarkAccent2 = Color(0xFF0072FF)
val DarkBand = Color(0xFF0B3F9E)
val DarkOk = Color(0xFF5FE3A1)
val DarkBad = Color(0xFFFF5E7A)
val DarkWarn = Color(0xFFB48CFF)
val DarkSelected = Color(0xFF123A66)

val LightBackground = Color(0xFFF4F7FC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceSoft = Color(0xFFE9EEF8)
val LightInk = Color(0xFF1B2333)
val LightMute = Color(0xFF5F6A81)
val LightLine = Color(0xFFD6DDED)
val LightAccent = Color(0xFF0064E0)
val LightAccent2 = Color(0xFF00B8D4)
val LightBand = Color(0xFF0B3F9E)
val LightOk = Color(0xFF1A7850)
val LightBad = Color(0xFFC62D47)
val LightWarn = Color(0xFF6B3FD1)
val LightSelected = Color(0xFFD7E5FB)
