// The hub stand-in's inbox routes: the signed-in person's notifications, newest first, with the unread count,
// and marking one or all of them read.
package hub

import io.cyvavio.android.api.Inbox

internal fun Hub.inboxRoutes() {
    route("GET", "api/v1/notifications") {
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val inbox = me.inbox
        ok(Inbox(inbox.count { !it.read }.toLong(), inbox.sortedByDescending { it.atMs }.take(limit)))
    }
    route("POST", "api/v1/notifications/{id}/read") {
        val inbox = me.inbox
        val i = inbox.indexOfFirst { it.id.toString() == this["id"] }
        if (i < 0) notFound("notification ${this["id"]}")
        inbox[i] = inbox[i].copy(read = true)
        noContent()
    }
    route("POST", "api/v1/notifications/read") {
        me.inbox.replaceAll { it.copy(read = true) }
        noContent()
    }
}
