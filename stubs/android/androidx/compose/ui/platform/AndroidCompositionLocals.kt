// Stand-in for Jetpack Compose's Android-only LocalContext. The host that shows the content
// (an activity's setContent, a test) provides the Context, as Android's ComposeView does.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
