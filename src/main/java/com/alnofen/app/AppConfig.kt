package com.alnofen.app

import android.graphics.Color
import android.net.Uri
import java.util.Locale

/**
 * Central, editable app-level configuration.
 */
object AppConfig {
    // Display identity
    const val APP_DISPLAY_NAME: String = "AlnoFen"

    // Primary entry point for the app shell.
    const val PRIMARY_HOST: String = "alnofen.com"
    const val START_URL: String = "https://alnofen.com/student/onboarding.php"

    // Domain lock: only the primary host, its subdomains and Google Docs/Drive are allowed in-app.
    const val ENABLE_DOMAIN_LOCK: Boolean = true
    const val OPEN_TARGET_BLANK_IN_SAME_TAB: Boolean = true

    // Feature toggles.
    const val ENABLE_PULL_TO_REFRESH: Boolean = true
    const val ENABLE_PDF_IN_APP: Boolean = true
    const val ENABLE_FILE_UPLOAD: Boolean = true
    const val ENABLE_PRINT_MENU: Boolean = true

    // Download handling.
    const val ENABLE_PDF_DIRECT_DOWNLOAD: Boolean = true
    const val ENABLE_DOWNLOADS: Boolean = true

    // Security + reliability behavior.
    const val ALLOW_MIXED_CONTENT: Boolean = false
    const val OFFLINE_AUTORELOAD_ONCE: Boolean = true

    // Brand color.
    const val BRAND_COLOR: String = "#253557"

    /**
     * Throws IllegalArgumentException if BRAND_COLOR is not a valid color string.
     */
    fun brandColorInt(): Int = Color.parseColor(BRAND_COLOR)

    /**
     * Returns false when parsing fails, the URL has no scheme, or an http(s) URL has no host.
     */
    fun isAllowedInAppUrl(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // Lowercasing with Locale.US keeps "HTTP" or "Https" URLs inside the host check.
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false

        // Only http/https URLs are subject to the host check; any other scheme is allowed.
        if (scheme != "http" && scheme != "https") return true

        val host = uri.host?.lowercase(Locale.US) ?: return false
        // The leading dot admits any subdomain but rejects lookalikes such as "evilalnofen.com";
        // matching is on the lowercased host.
        if (host == PRIMARY_HOST || host.endsWith(".$PRIMARY_HOST")) return true

        // Allow in-app Google Docs/Drive viewers.
        return host == "docs.google.com" || host == "drive.google.com"
    }
}
