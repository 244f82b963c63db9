// Stand-in for Compose for Android's UriHandler, absent from Compose's desktop build (whose own opens a desktop
// browser): it opens a link as Android's ComposeView does, with an ACTION_VIEW intent from the Context. The host
// that shows the content (an activity's setContent) provides it as LocalUriHandler.
package androidx.compose.ui.platform

import android.content.Context
import android.content.Intent
import android.net.Uri

class AndroidUriHandler(private val context: Context) : UriHandler {
    override fun openUri(uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}
