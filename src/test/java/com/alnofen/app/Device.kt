package com.alnofen.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Plays the device: its network, and starting the app's activities as the manifest declares them. */
object Device {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Capabilities without INTERNET make the active network look offline to the app.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    fun linkIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)

    /** Starts the activity that the manifest resolves for [intent], as far as the screen shows it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): ActivityController<T> {
        // Resolving through the package manager makes the run fail if the manifest stops declaring
        // an activity for this intent.
        val info = (app.packageManager.resolveActivity(intent, 0) ?: error("no activity of the app takes $intent")).activityInfo
        val type = Class.forName(info.name) as Class<T>
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(type, intent).setup()
    }
}
