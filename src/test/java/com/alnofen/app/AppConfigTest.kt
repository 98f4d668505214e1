/*
 * Filters one list of URLs that must pass AppConfig.isAllowedInAppUrl and one that must not, so a
 * failing assert shows exactly which entries were misjudged.
 */
package com.alnofen.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun domainLockAllowsTheSiteItsSubdomainsAndGoogleDocsOnly() {
        val allowed = listOf(
            "https://alnofen.com/student/", "http://portal.alnofen.com/x", "https://docs.google.com/d/1",
            "https://drive.google.com/file/2", "mailto:office@alnofen.com"
        )
        // Hosts that only start or end with the site name, and a string that is no URL, must all
        // be refused.
        val refused = listOf("https://example.org/", "https://evilalnofen.com/", "https://alnofen.com.evil.org/", "not a url")
        assertEquals(allowed, allowed.filter { AppConfig.isAllowedInAppUrl(it) })
        assertEquals(emptyList<String>(), refused.filter { AppConfig.isAllowedInAppUrl(it) })
    }
}
