package io.cyvavio.android.ui.theme

import androidx.compose.ui.graphics.Color

/** The status hues used by the theme. */
data class StatusColors(val ok: Color, val bad: Color, val warn: Color)
