package io.cyvavio.android.ui.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val day = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

/**
 * How long before [now] the time [ms] (epoch milliseconds) was, to read after a verb ("opened 5 min
 * ago"): just now, minutes, hours, days, then the date. Unset times (0) read "some time ago".
 */
fun relativeTime(ms: Long, now: Long = System.currentTimeMillis()): String {
    if (ms <= 0) return "some time ago"
    val minutes = (now - ms) / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        minutes < 30 * 24 * 60 -> "${minutes / (24 * 60)} d ago"
        else -> "on " + day.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
    }
}
