// Stand-in for Jetpack Compose's Android-only stringResource(Int): reads the string from the
// app's Android resources through LocalContext, as Compose for Android does.
package androidx.compose.ui.res

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(@StringRes id: Int): String = LocalContext.current.resources.getString(id)
