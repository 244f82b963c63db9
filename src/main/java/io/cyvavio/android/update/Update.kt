package io.cyvavio.android.update

/**
 * One published release, offered against the installed version.
 */
data class Update(
    val version: String,
    val apkUrl: String,
    /** The release's web page. */
    val pageUrl: String,
)
