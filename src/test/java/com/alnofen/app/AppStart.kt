package com.alnofen.app

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

/**
 * The start, not a test (kept out of the default run): starts the app as a launcher does, on a device
 * with internet, or with the link in -Dlink as a VIEW intent, and prints what the screen then holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Device.setOnline(true)
        // A blank -Dlink counts as none, so the app starts from the launcher.
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val activity = Device.start<MainActivity>(if (link != null) Device.linkIntent(link) else Device.launcherIntent()).get()
        // The menu is filled into a RoboMenu by hand so its titles can be listed.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        println("started:     ${activity.intent.action} ${activity.intent.data ?: ""}")
        println("action bar:  ${activity.supportActionBar?.title} (shown: ${activity.supportActionBar?.isShowing})")
        println("menu:        " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        println("web view:    " + activity.findViewById<WebView>(R.id.webView)!!.url)
        val app = shadowOf(Device.app)
        // nextStartedActivity gives null once drained, which ends the sequence; this lists every
        // intent sent outside the app, oldest first.
        println("left the app: " + generateSequence { app.nextStartedActivity }.toList().ifEmpty { "none" })
    }
}
