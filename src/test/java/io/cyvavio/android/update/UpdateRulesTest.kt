/*
 * Checks the update rules on plain data: parsing a release tag into three numbers, comparing
 * versions, and picking the update from a hub's release list.
 */
package io.cyvavio.android.update

import io.cyvavio.android.api.Release
import io.cyvavio.android.api.ReleaseAsset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    @Test
    fun onlyExactlyThreeNonNegativeNumbersAreVersions() {
        // Surrounding spaces are trimmed; anything other than three dot-separated non-negative
        // integers gives null.
        assertEquals(listOf(1, 10, 0), versionOf(" 1.10.0 "))
        for (tag in listOf("1.2", "1.2.3.4", "1.-2.3", "1.2.x", "v1.2.3", "")) assertNull(tag, versionOf(tag))
    }

    @Test
    fun newerComparesNumbersPartByPart() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(isNewer("1.10.0", "1.9.9"))
        assertFalse(isNewer("1.9.9", "1.10.0"))
        assertFalse(isNewer("1.2.3", "1.2.3"))
        // A tag that does not parse is never newer.
        assertFalse(isNewer("nightly", "1.0.0"))
        assertTrue(isNewer("1.0.0", "")) // an unknown installed version is older than any release
    }

    /**
     * Passing null for apk makes a release with no assets.
     */
    private fun release(tag: String, pre: Boolean = false, apk: String? = "/d/$tag/app.apk") =
        Release(tag, prerelease = pre, assets = listOfNotNull(apk?.let { ReleaseAsset("cyvavio-$tag.apk", url = it) }))

    @Test
    fun theNewestPublishedReleaseWithAnApkIsTheUpdate() {
        // The prerelease and the tag that is not a version are skipped, which leaves 1.10.0 as the
        // newest. Its relative asset path joins the hub address with no doubled slash.
        val releases = listOf(release("1.2.0"), release("1.10.0"), release("2.0.0", pre = true), release("latest"))
        val update = updateFrom(releases, "1.0.0", hub = "https://hub.test/")!!
        assertEquals("1.10.0", update.version)
        assertEquals("https://hub.test/d/1.10.0/app.apk", update.apkUrl)
        assertEquals("https://hub.test/hubmaker/cyvavio-android/releases", update.pageUrl)
        // Installed at the newest version, there is nothing to offer.
        assertNull(updateFrom(releases, "1.10.0"))
        // Only the newest release counts. 1.3.0 has no apk, so there is no update even though
        // 1.1.0 has one.
        assertNull(updateFrom(listOf(release("1.1.0"), release("1.3.0", apk = null)), "1.0.0"))
    }
}
