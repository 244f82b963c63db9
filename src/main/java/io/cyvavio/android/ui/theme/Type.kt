package io.cyvavio.android.ui.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material's own. */
val Typography = Typography()
