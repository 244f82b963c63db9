@file:JvmName("ColorKt")

package io.cyvavio.android.ui.theme

import androidx.compose.ui.graphics.Color

// The app's own dark and light palettes.
val darkBackground = Color(0xFF070C18)
val darkSurface = Color(0xFF0E1526)
val darkSurfaceSoft = Color(0xFF141D33)
val darkInk = Color(0xFFE6ECF7)
val darkMute = Color(0xFF8592AD)
val darkLine = Color(0xFF1F2B47)
val darkPanel = Color(0xFF121B30)
val darkPanelMid = Color(0xFF16203A)
val darkPanelHigh = Color(0xFF1B2743)
val darkPanelHighest = Color(0xFF21304F)
val darkEdge = Color(0xFF2C3D63)
val darkAccent = Color(0xFF00E0F0)
val darkAccent2 = Color(0xFF0072FF)
val darkBand = Color(0xFF0B3F9E)
val darkOk = Color(0xFF5FE3A1)
val darkBad = Color(0xFFFF5E7A)
val darkWarn = Color(0xFFB48CFF)
val darkSelected = Color(0xFF123A66)

val lightBackground = Color(0xFFF4F7FC)
val lightSurface = Color(0xFFFFFFFF)
val lightSurfaceSoft = Color(0xFFE9EEF8)
val lightInk = Color(0xFF1B2333)
val lightMute = Color(0xFF5F6A81)
val lightLine = Color(0xFFD6DDED)
val lightAccent = Color(0xFF0064E0)
val lightAccent2 = Color(0xFF00B8D4)
val lightBand = Color(0xFF0B3F9E)
val lightOk = Color(0xFF1A7850)
val lightBad = Color(0xFFC62D47)
val lightWarn = Color(0xFF6B3FD1)
val lightSelected = Color(0xFFD7E5FB)
