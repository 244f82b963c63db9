/*
 * Content-type function that returns null for any notification it is given.
 */
package io.cyvavio.android.ui.inbox

import io.cyvavio.android.api.Notification

private object ItemsDefaultContentType : (Notification) -> Any? {
    override fun invoke(item: Notification): Any? = null
}
