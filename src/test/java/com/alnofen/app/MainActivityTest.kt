/*
 * Drives MainActivity through Robolectric, starting it via Device the way the manifest resolves an
 * intent, then plays the page's side by calling the WebView's client, chrome client, download
 * listener and the activity's page-facing methods directly. Each test checks the effect on the
 * WebView's URL, the next activity started outside the app, toasts, dialogs or system services
 * such as DownloadManager and the print service. The member activity is set by start, so every
 * helper that reads web, client or chrome must run after it. Time-based behaviour is advanced by
 * idling the main looper, except in the back-press test.
 */
package com.alnofen.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alnofen.app.stubs.PrintServiceShadow
import com.alnofen.app.stubs.WebViewPrintShadow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Each job of the app, started through its manifest; the tests play the page's part. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A page under the site's student path, used as a URL that stays inside the app.
     */
    private val page = "https://alnofen.com/student/timetable.php"
    /**
     * Set by start; a test that starts twice works on the second activity from then on.
     */
    private lateinit var activity: MainActivity
    /**
     * These are getters, not stored values, so they reach the WebView of the current activity and
     * the clients installed on it at the moment of the call.
     */
    private val web get() = activity.findViewById<WebView>(R.id.webView)!!
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    /**
     * True when the current URL is a bundled asset; throws if the WebView has no URL yet.
     */
    private val showsOffline get() = web.url!!.startsWith("file:///android_asset/")

    /**
     * The network state is set before the activity is created because start-up chooses the start
     * page or the offline page from it; setup runs the activity through to resumed.
     */
    private fun start(online: Boolean = true, intent: Intent = Device.launcherIntent()): ActivityController<MainActivity> {
        Device.setOnline(online)
        return Device.start<MainActivity>(intent).also { activity = it.get() }
    }

    /**
     * A main-frame GET with a user gesture and no headers, as the WebView would hand it over;
     * mainFrame false models a subframe request.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Passes the URL as a main-frame request and returns the client's answer; special schemes are
     * asserted to answer true.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
    /**
     * Runs main-looper tasks due within ms of fake time; with no argument it only runs what is
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Pops the next recorded activity start, or null when none is left; each call consumes one
     * entry.
     */
    private fun leftApp(): Intent? = shadowOf(Device.app).nextStartedActivity

    @Test
    fun startOnlineShowsTheStartPageInTheApp() {
        start()
        // The activity locks itself to portrait and shows the action bar titled with the app name.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(AppConfig.START_URL, web.url)
        assertNull(leftApp())
    }

    @Test
    fun startOfflineShowsTheOfflinePageInBrand() {
        start(online = false)
        // The offline page arrives as data rather than a URL load, so the shadow's record of that
        // call holds the HTML and its history URL.
        val offline = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/offline.html", offline.historyUrl)
        // The brand name and colour must be filled in, and no double-brace placeholder may be
        // left.
        assertTrue(offline.data.contains("<header>AlnoFen</header>") && offline.data.contains("background: #253557"))
        assertFalse(offline.data.contains("{{"))
    }

    @Test
    fun siteLinksStayInTheAppAndOtherHostsLeave() {
        start()
        // A subdomain and a Google Docs host both load inside the WebView.
        open("https://portal.alnofen.com/news")
        assertEquals("https://portal.alnofen.com/news", web.url)
        open("https://docs.google.com/document/d/1")
        assertEquals("https://docs.google.com/document/d/1", web.url)
        // A subframe request is left to the WebView (false) and does not replace the main page.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://alnofen.com/calendar/embed", mainFrame = false)))
        assertEquals("https://docs.google.com/document/d/1", web.url)
        // A foreign host goes to the system as a VIEW intent while the WebView keeps the last
        // page.
        open("https://example.org/")
        assertEquals(Intent.ACTION_VIEW to "https://example.org/", leftApp()!!.let { it.action to it.dataString })
        assertEquals("https://docs.google.com/document/d/1", web.url)
    }

    @Test
    fun specialLinksLeaveTheApp() {
        start()
        // Each scheme must launch its action with the untouched URL as data. mailto passes
        // isAllowedInAppUrl in AppConfigTest yet leaves the app here, so special schemes are
        // handled before the domain rule.
        mapOf(
            "tel:+96170000000" to Intent.ACTION_DIAL, "mailto:office@alnofen.com" to Intent.ACTION_SENDTO,
            "sms:+96170000000" to Intent.ACTION_VIEW, "https://wa.me/96170000000" to Intent.ACTION_VIEW,
            "whatsapp://send?text=hi" to Intent.ACTION_VIEW, "geo:33.9,35.5" to Intent.ACTION_VIEW
        ).forEach { (url, action) ->
            assertTrue(open(url))
            assertEquals(action to url, leftApp()!!.let { it.action to it.dataString })
        }
        open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Scan;end")
        val scan = leftApp()!!
        assertEquals("zxing://scan/" to "com.example.scanner", scan.dataString to scan.`package`)
        // The parsed intent loses the component given in the URL and gains the BROWSABLE category.
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE) && scan.component == null)
        // None of these links changes the page.
        assertEquals(AppConfig.START_URL, web.url)
    }

    @Test
    fun specialLinksWithNoAppToTakeThem() {
        start()
        // From here on, starting an intent that no activity resolves fails instead of being
        // recorded, which exercises the fallbacks.
        shadowOf(Device.app).checkActivities(true)
        // A fake store activity registered for market: VIEW intents, so the store fallback can
        // resolve.
        val store = ComponentName("com.example.store", "com.example.store.Details")
        shadowOf(activity.packageManager).addActivityIfNotPresent(store)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            store, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        // No scanner activity exists, so the app falls back to the store page for the intent's
        // package.
        open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")
        assertEquals("market://details?id=com.example.scanner", leftApp()!!.dataString)
        // With no dialer registered the failure shows up as a toast, not a crash.
        open("tel:+96170000000")
        assertEquals("No app found to handle action", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // Without a package there is no store fallback, yet the link still counts as handled and
        // the same toast appears.
        assertTrue(open("intent://scan/#Intent;scheme=zxing"))
        assertEquals("No app found to handle action", ShadowToast.getTextOfLatestToast())
        // An unknown scheme is not claimed and starts nothing.
        assertFalse(activity.handleSpecialSchemes("unknown:thing"))
        assertNull(leftApp())
    }

    @Test
    fun newWindowsLoadInTheSameWebView() {
        start()
        // Plays a page opening a window: the chrome client must put a WebView into the transport,
        // and a link loaded there is routed by that WebView's own client.
        fun newWindow(url: String) {
            val transport = web.WebViewTransport()
            chrome.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
            shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, request(url))
        }
        newWindow(page)
        // Idling lets any load posted by the popup's client reach the main WebView before the
        // check.
        idle()
        assertEquals(page, web.url)
        // A foreign link from a new window leaves the app and the main page stays.
        newWindow("https://example.org/")
        assertEquals("https://example.org/", leftApp()!!.dataString)
        assertEquals(page, web.url)
    }

    @Test
    fun deepLinksOpenAllowedUrls() {
        val app = start(intent = Device.linkIntent(page))
        assertEquals(page, web.url)
        // newIntent hands a second link to the running activity, which loads it in place.
        app.newIntent(Device.linkIntent("https://alnofen.com/student/grades.php"))
        assertEquals("https://alnofen.com/student/grades.php", web.url)
        // A foreign link sent to the running activity is neither loaded nor passed on.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")))
        assertEquals("https://alnofen.com/student/grades.php", web.url)
        // Even aimed straight at the activity, a foreign link at launch falls back to the start
        // page.
        start(intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")).setComponent(app.get().componentName))
        assertEquals(AppConfig.START_URL, web.url)
        assertNull(leftApp())
    }

    @Test
    fun pullToRefreshReloadsOrShowsOfflineOrResumes() {
        start()
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection to fire a pull without touch events.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener
        // Marks page as loaded; the later refresh back online returns to it.
        client.onPageFinished(web, page)
        // Online, with a page shown, a pull is a plain reload.
        refresh.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        Device.setOnline(false)
        // Offline, a pull shows the offline page instead of reloading.
        refresh.onRefresh()
        assertTrue(showsOffline)
        Device.setOnline(true)
        // Back online, a pull from the offline page goes back to page once the looper runs.
        refresh.onRefresh()
        idle()
        assertEquals(page, web.url)
    }

    @Test
    fun offlinePageRetriesOpensSettingsAndReconnects() {
        start(online = false)
        // Called directly as the offline page would; the settings action opens the wireless
        // settings screen.
        activity.openNetworkSettings()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, leftApp()!!.action)
        Device.setOnline(true)
        // Retry online loads the start page, as no page had finished loading yet.
        activity.retryFromOffline()
        idle()
        assertEquals(AppConfig.START_URL, web.url)

        client.onPageFinished(web, page)
        // A host-lookup error on the main frame swaps in the offline page.
        client.onReceivedError(web, request(page), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertTrue(showsOffline)
        // After one second of looper time the activity retries by itself and returns to page.
        idle(1000)
        assertEquals(page, web.url)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        Device.setOnline(false)
        // The shadow only records network callbacks, so the loss is reported to them by hand.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        idle(1000)
        assertTrue(showsOffline)
        Device.setOnline(true)
        // Coming back online restores page without any retry call.
        idle(1000)
        assertEquals(page, web.url)
    }

    @Test
    fun downloadsGoToDownloadManagerWithCookieAndUserAgent() {
        start()
        CookieManager.getInstance().setCookie("https://alnofen.com", "sid=42")
        // Arguments are url, user agent, content disposition, MIME type and length.
        shadowOf(web).downloadListener.onDownloadStart("https://alnofen.com/files/marks.xlsx", "TestAgent", null, null, 9)
        // Navigating to a file URL such as a PDF also becomes a download instead of a page load.
        open("https://alnofen.com/files/statement.pdf")
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val first = shadowOf(downloads.getRequest(0))
        assertTrue(first.requestHeaders.containsAll(listOf(android.util.Pair("Cookie", "sid=42"), android.util.Pair("User-Agent", "TestAgent"))))
        // The file name comes from the URL's last path segment.
        assertEquals("marks.xlsx", first.destination.lastPathSegment)
        assertEquals("statement.pdf", shadowOf(downloads.getRequest(1)).destination.lastPathSegment)
        // Called off the main thread; its request only appears after idling, so the work is posted
        // to the main looper.
        Thread { activity.jsDownload("https://alnofen.com/files/report.pdf") }.apply { start(); join() }
        idle()
        assertEquals("report.pdf", shadowOf(downloads.getRequest(2)).destination.lastPathSegment)

        // A blob: URL adds no DownloadManager request; instead a script is run that calls
        // __androidDownloadBlobUrl with the URL JSON-escaped.
        shadowOf(web).downloadListener.onDownloadStart("blob:https://alnofen.com/1f2e", "TestAgent", null, "image/png", 9)
        assertEquals(3, downloads.requestCount)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__androidDownloadBlobUrl(\"blob:https:\\/\\/alnofen.com\\/1f2e\""))
    }

    @Test
    fun pageDataIsSavedInDownloads() {
        start()
        val resolver = shadowOf(activity.contentResolver)
        // Empty data inserts nothing into MediaStore.
        activity.jsDownloadBase64("empty.pdf", "", "application/pdf")
        assertTrue(resolver.insertStatements.isEmpty())
        val saved = ByteArrayOutputStream()
        // Tells the shadow resolver where writes to the inserted row's URI go, so the decoded
        // bytes can be read back.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        // The page sends base64 text; the saved bytes must be the decoded CSV.
        activity.jsDownloadBase64("marks.csv", Base64.encodeToString("math,18".toByteArray(), Base64.DEFAULT), "text/csv")
        val values = resolver.insertStatements.single().contentValues
        assertEquals("marks.csv", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("text/csv", values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("math,18", saved.toString())
    }

    @Test
    fun printsThePageFromTheMenuThePageAndExportLinks() {
        start()
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        // The first menu item and the page's print call each create one print job.
        activity.onOptionsItemSelected(menu.getItem(0))
        activity.jsPrint()
        // Jobs are kept by PrintServiceShadow, and each adapter comes from WebViewPrintShadow,
        // which records the page URL.
        val jobs = Shadow.extract<PrintServiceShadow>(activity.getSystemService(Context.PRINT_SERVICE)).jobs
        assertEquals("Print/PDF", menu.getItem(0).title)
        assertEquals(listOf("AlnoFen Web Page", "AlnoFen Web Page"), jobs.map { it.name })
        assertTrue(jobs.all { (it.adapter as WebViewPrintShadow.PageAdapter).pageUrl == AppConfig.START_URL })

        val export = "https://alnofen.com/student/report.php?export=pdf"
        // A URL with export=pdf loads in the app and then prints once the page finishes.
        open(export)
        idle()
        assertEquals(export, web.url)
        val print = "try{window.print()}catch(e){}"
        client.onPageFinished(web, export)
        // The print script runs after a delay, so the looper is advanced 200 ms.
        idle(200)
        assertEquals(print, shadowOf(web).lastEvaluatedJavascript)
        // A second finish of the same export page does not print again.
        client.onPageFinished(web, export)
        idle(200)
        assertNotEquals(print, shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun fileUploadGivesThePageThePickedFilesOrNone() {
        start()
        var answer: Array<Uri>? = null
        // Opens the chooser and returns the intent the activity started for a result, which
        // carries the picker intent in EXTRA_INTENT.
        fun choose(params: WebChromeClient.FileChooserParams?): Intent {
            chrome.onShowFileChooser(web, ValueCallback { answer = it }, params)
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // With no params the picker is for images.
        val images = choose(null)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, images.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // Cancelling answers the page with an empty array, not null.
        shadowOf(activity).receiveResult(images, Activity.RESULT_CANCELED, null)
        assertEquals(0, answer!!.size)

        val documents = choose(object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(".pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // The accept type .pdf must be turned into the MIME type application/pdf.
        val types = documents.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!
        assertTrue("application/pdf" in types)
        val picked = listOf(Uri.parse("content://files/1"), Uri.parse("content://files/2"))
        // Several files come back as ClipData items, not as the intent's data URI, and all are
        // passed on in order.
        val data = Intent().apply { clipData = ClipData.newRawUri("", picked[0]).apply { addItem(ClipData.Item(picked[1])) } }
        shadowOf(activity).receiveResult(documents, Activity.RESULT_OK, data)
        assertEquals(picked, answer!!.toList())
    }

    @Test
    fun backGoesBackThenClosesOnASecondPressWithinTheLimit() {
        start()
        // Two history entries, so the first back press can go back one page.
        shadowOf(web).pushEntryToHistory(AppConfig.START_URL)
        shadowOf(web).pushEntryToHistory(page)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(AppConfig.START_URL, web.url)
        // On the first page, back does not close but asks for a second press.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // Real time passes here; after 1800 ms the next press only asks again, so the exit window
        // is shorter than that.
        Thread.sleep(1800)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingFeedbackShowsForRemotePagesNotTheOfflinePage() {
        start()
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)!!
        // Progress is fed as the clients would report it, and 600 ms of looper time lets any
        // delayed showing of the bar and dialog happen.
        client.onPageStarted(web, page, null)
        chrome.onProgressChanged(web, 40)
        idle(600)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        client.onPageFinished(web, page)
        // Finishing the page hides both the bar and the dialog.
        assertEquals(View.GONE, bar.visibility)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        Device.setOnline(false)
        // Offline, opening the page shows the offline asset, whose loading must show neither the
        // bar nor the dialog.
        open(page)
        client.onPageStarted(web, "file:///android_asset/offline.html", null)
        chrome.onProgressChanged(web, 40)
        idle(600)
        assertEquals(View.GONE, bar.visibility)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
