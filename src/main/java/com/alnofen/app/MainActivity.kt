/*
 * Hosts a single WebView that shows the app's web pages and hands what those pages do to Android
 * features: external apps for other schemes and domains, DownloadManager or direct file writes for
 * downloads, the print service and the system file pickers. Every navigation passes a fixed order
 * of checks in the WebViewClient and in safeLoadUrl: special schemes, connectivity, allowed
 * domain, PDF download, and only then an in-place load. Injected page script and the bundled
 * offline page call back into this activity through JavaScript bridge methods, which move to the
 * UI thread before touching views. The showingOffline flag, lastLoadedUrl and a self-reposting
 * runnable link the offline page, the network callback and the reconnect loop. When connectivity
 * drops, a bundled page replaces the current one; when it returns, the last remote page or the
 * start URL is reloaded.
 */
package com.alnofen.app

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alnofen.app.databinding.ActivityMainBinding
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * View binding for the layout, assigned in onCreate; every method that touches binding must
     * run after that point.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Callback for the file chooser request that is open right now. At most one is held: an older
     * one is answered with null when a new request arrives, and handleFileChooserResult delivers
     * the picked URIs and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Auto-print flag for export-pdf flow
    private var autoPrintOnNextFinish = false

    /**
     * The last real page that finished loading, or a deep-link URL kept while offline.
     * reloadLastOrStart returns to it only if it is http or https; otherwise it uses the start
     * URL.
     */
    private var lastLoadedUrl: String? = null
    private var loadingToast: Toast? = null
    /**
     * Full-screen spinner dialog. It is built on first use and then reused for every later show
     * and hide.
     */
    private var centerLoader: Dialog? = null
    private var showingOffline: Boolean = false
    /**
     * The reconnect loop's runnable, kept so cancelAutoResume can remove it from the WebView's
     * queue before a new loop starts or the activity is destroyed.
     */
    private var autoResumeRunnable: Runnable? = null
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Temporary WebViews created for window.open popups. Each is removed and destroyed after its
     * first navigation, and any still left are destroyed in onDestroy.
     */
    private val popupWebViews = mutableListOf<WebView>()
    private var triedAutoReload: Boolean = false
    private var resumeInFlight: Boolean = false

    /**
     * Registered in a field initializer, which runs before onCreate, because the Activity Result
     * API requires registration before the activity is started.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleFileChooserResult(result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash early
        installSplashScreen()
        // Force portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // installSplashScreen runs before super.onCreate, as the AndroidX splash screen library
        // requires.
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Content stays inside the system bars, so the status bar color set next shows as a solid
        // band above the WebView.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Force status bar to brand color; keep text/icons light for contrast
        window.statusBarColor = AppConfig.brandColorInt()
        // runCatching keeps a failing insets controller from stopping onCreate.
        runCatching {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.isAppearanceLightStatusBars = false
            // Dark navigation bar icons
            controller.isAppearanceLightNavigationBars = true
        }

        // Static title
        setTitle(AppConfig.APP_DISPLAY_NAME)

        // Swipe refresh, the WebView clients and bridges, and the network callback are all set up
        // before any load, so even the first page runs under them.
        setupSwipeRefresh()

        setupWebView()
        registerNetworkCallback()
        // On a fresh start, a valid deep link replaces the start URL. On recreation, the WebView
        // history comes back through onRestoreInstanceState, so only the deep link is handled
        // again and the start URL is not reloaded.
        if (savedInstanceState == null) {
            if (!handleDeepLink(intent)) {
                loadStartUrl()
            }
        } else {
            handleDeepLink(intent)
        }
    }

    /**
     * A new VIEW intent can arrive while the activity is running; setIntent keeps getIntent
     * current for any later recreation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Returns true only for a VIEW intent whose data URL passes AppConfig.isAllowedInAppUrl, and
     * onCreate then skips the start URL. Any other intent, or a URL outside the allowed set,
     * returns false and loads nothing.
     */
    private fun handleDeepLink(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val data = intent?.data ?: return false
        val raw = data.toString()
        if (!AppConfig.isAllowedInAppUrl(raw)) return false
        // When offline, the URL is stored as lastLoadedUrl so the reconnect loop can open it once
        // the network returns; meanwhile the offline page is shown.
        if (!isOnline()) {
            lastLoadedUrl = raw
            showOffline()
            return true
        }
        safeLoadUrl(raw)
        return true
    }

    private fun setupSwipeRefresh() {
        // Match SwipeRefresh indicator to brand color
        binding.swipeRefresh.setColorSchemeColors(AppConfig.brandColorInt())
        binding.swipeRefresh.isEnabled = true
        // There are three cases. With no network, the offline page is shown. While the offline
        // page is showing, the last remote page is restored. Otherwise the current page reloads,
        // unless the WebView is sitting on offline.html.
        binding.swipeRefresh.setOnRefreshListener {
            if (!isOnline()) {
                showOffline()
            } else if (showingOffline) {
                // Resume from offline: always try to go back to the last remote page (or start URL)
                reloadLastOrStart()
            } else {
                // Only reload if not currently showing offline asset
                if (!isOfflineAssetUrl(binding.webView.url)) {
                    binding.webView.reload()
                } else {
                    reloadLastOrStart()
                }
            }
            // The swipe spinner stops immediately; page progress is shown by the progress bar and
            // the center loader instead.
            binding.swipeRefresh.isRefreshing = false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView = binding.webView
        // JavaScript and DOM storage are needed by the injected bridge script.
        // LOAD_CACHE_ELSE_NETWORK serves cached copies, even expired ones, before going to the
        // network.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            setSupportMultipleWindows(true) // Enable target=_blank
            // The appended token marks requests from this WebView in the user agent, and downloads
            // reuse this same string.
            userAgentString = userAgentString + " AlnoFenWebView"
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(false)
        }
        WebView.setWebContentsDebuggingEnabled(false)

        // Third-party cookies are accepted for this WebView, and secure pages may not load
        // plain-http subresources.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        CookieManager.getInstance().setAcceptCookie(true)
        // Both clients are fields built when the activity is constructed, so they already exist at
        // this assignment.
        webView.webViewClient = appWebViewClient
        webView.webChromeClient = appWebChromeClient

        // JS interfaces used by injected script
        webView.addJavascriptInterface(this, "AndroidPrint")
        // The same activity object is bound under four names, so every @JavascriptInterface method
        // here, including the offline page helpers, can be reached through any of them. The
        // injected script uses AndroidPrint, AndroidDownload and AndroidDownloadBase64.
        webView.addJavascriptInterface(this, "AndroidDownload")
        webView.addJavascriptInterface(this, "AndroidDownloadBase64")
        webView.addJavascriptInterface(this, "AndroidReload")

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Downloads via DownloadManager (keeps cookies)
        webView.setDownloadListener(appDownloadListener)

        // Back navigation handling
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                // Key events reach this listener only while the WebView has focus. It consumes the
                // press only when there is history; otherwise the dispatcher callback below
                // handles back.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return@setOnKeyListener true
                }
            }
            false
        }
        // Back first walks the WebView history. With no history left, a second press within 1700
        // ms finishes the activity. For example, presses at 10000 and 11200 exit, while presses at
        // 10000 and 12000 show the toast again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    val now = System.currentTimeMillis()
                    if (now - lastBackPress < 1700) finish() else {
                        lastBackPress = now
                        Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private var lastBackPress = 0L

    /**
     * Decides where each navigation goes, and drives the loading UI and the offline state from
     * page start, finish and error events.
     */
    private val appWebViewClient = object : WebViewClient() {

        // Checks run in a fixed order: special schemes, offline, disallowed domain, subframe, then
        // main frame. Returning true cancels the WebView's own navigation. A main-frame link is
        // then reloaded through safeLoadUrl, so PDF links become downloads.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Handle special schemes first
            if (handleSpecialSchemes(url)) return true
            // Offline: reject remote loads regardless of target
            if (!isOnline() && isRemoteHttpUrl(url)) {
                showOffline()
                return true
            }
            // Open remote domains that are not allowed in-app externally
            if (isRemoteHttpUrl(url) && !AppConfig.isAllowedInAppUrl(url)) {
                startImplicit(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
            // Subframes (iframes) navigate in place
            if (!request.isForMainFrame) return false
            // Force same-window navigation even when target="_blank"
            safeLoadUrl(url)
            return true
        }

        // The title is reset on every page event, so the page's own title never appears.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            setTitle(AppConfig.APP_DISPLAY_NAME)
            // The flag is set while the offline page is still loading, so the progress callback
            // and the delayed loader stay hidden.
            if (isOfflineAssetUrl(url)) {
                // Avoid showing any loading UI while offline asset is about to be displayed
                showingOffline = true
                binding.progressBar.visibility = View.GONE
                showCenterLoader(false)
                loadingToast?.cancel()
            } else if (url == null || url == "about:blank") {
                // Avoid showing loading for empty pages
            } else {
                // Only show loading UI when actually loading a real remote page
                showingOffline = false
                // The center loader appears only if the page is still loading 500 ms later, so
                // fast loads show just the thin progress bar.
                binding.progressBar.visibility = View.VISIBLE
                binding.webView.postDelayed({
                    if (!showingOffline && binding.progressBar.visibility == View.VISIBLE) {
                        showCenterLoader(true)
                    }
                }, 500)
            }
        }

        // For a real page, finishing records lastLoadedUrl, clears resumeInFlight and posts the
        // bridge script injection. A pending export-pdf print then fires 150 ms later.
        override fun onPageFinished(view: WebView?, url: String?) {
            setTitle(AppConfig.APP_DISPLAY_NAME)
            binding.progressBar.visibility = View.GONE
            showCenterLoader(false)
            loadingToast?.cancel()
            if (!isOfflineAssetUrl(url) && url != null && url != "about:blank") {
                resumeInFlight = false
                lastLoadedUrl = url
                // Inject override after DOM is available
                view?.post { injectPrintOverride(binding.webView) }
                // The flag is cleared before the print is posted, so each export request prints at
                // most once.
                if (autoPrintOnNextFinish) {
                    autoPrintOnNextFinish = false
                    binding.webView.postDelayed({
                        binding.webView.evaluateJavascript("try{window.print()}catch(e){}", null)
                    }, 150)
                }
            } else if (isOfflineAssetUrl(url) && view != null) {
                // Avoid going back into a broken blank state
                view.clearHistory()
            }
        }

        // Only main-frame failures switch to the offline page; a failing image or script leaves
        // the page in place.
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            if (request.isForMainFrame) {
                view.stopLoading()
                showOffline()
            }
        }

        // Older WebView versions call this form, and only for main-resource errors, so it switches
        // to offline without checking the frame.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            view?.stopLoading()
            showOffline()
        }

        // Passes every request to the default, which returns null so the WebView fetches the
        // request itself.
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * Handles progress, popups, permission prompts and file picking for the main WebView.
     */
    private val appWebChromeClient = object : WebChromeClient() {
        // The bar is hidden at 0 and at 100 and shown only in between. For example, 45 shows it
        // and 100 hides it.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Avoid showing the top progress bar while offline
            if (showingOffline || isOfflineAssetUrl(view?.url)) {
                binding.progressBar.visibility = View.GONE
            } else {
                binding.progressBar.progress = newProgress
                binding.progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }
        override fun onReceivedTitle(view: WebView?, title: String?) {
            setTitle(AppConfig.APP_DISPLAY_NAME)
        }

        // Support window.open(_blank) by loading into this WebView
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // A popup request becomes a throwaway WebView handed back through the message. Its
            // first navigation is routed as if it were a link in the main WebView, and the popup
            // is then destroyed, so no second window ever appears.
            if (resultMsg == null) return false
            // resultMsg.obj is the WebViewTransport that receives the new window.
            val transport = resultMsg.obj as WebView.WebViewTransport
            val tempWebView = WebView(this@MainActivity)
            popupWebViews.add(tempWebView)
            tempWebView.settings.javaScriptEnabled = true
            tempWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    val url = req.url.toString()
                    if (!handleSpecialSchemes(url)) {
                        if (isRemoteHttpUrl(url) && !AppConfig.isAllowedInAppUrl(url)) {
                            startImplicit(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } else {
                            // Anything not sent elsewhere loads in the main WebView. The load is
                            // posted, so it runs after this callback returns.
                            binding.webView.post { safeLoadUrl(url) }
                        }
                    }
                    popupWebViews.remove(tempWebView)
                    tempWebView.destroy()
                    return true
                }
            }
            transport.webView = tempWebView
            // Sending the message completes the hand-off; returning true tells the WebView that a
            // window was created.
            resultMsg.sendToTarget()
            return true
        }

        // Every geolocation request is refused, and because retain is false the answer is not
        // remembered.
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            // Disable by default
            callback?.invoke(origin, false, false)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // A request that is still pending is answered with null first, so it ends as cancelled
            // before the new callback takes its place.
            this@MainActivity.filePathCallback?.onReceiveValue(null)
            this@MainActivity.filePathCallback = filePathCallback

            // Show a center loader + toast while the picker opens
            pulseCenterLoader(2000)
            Toast.makeText(this@MainActivity, "Please wait, opening file picker...", Toast.LENGTH_SHORT).show()

            openFileChooser(fileChooserParams)
            // Returning true means this activity owns the callback and will answer it in
            // handleFileChooserResult.
            return true
        }
    }

    /**
     * Handles downloads the WebView cannot show itself. blob: URLs go back to page script, the
     * only place that can read the blob. Everything else is queued in DownloadManager with the
     * page's cookies and user agent, so the file downloads under the same session.
     */
    private val appDownloadListener = DownloadListener { urlStr, userAgent, contentDisposition, mimeType, _ ->
        val lower = urlStr.lowercase(Locale.US)
        // Blob: URLs cannot be downloaded via DownloadManager. Hand off to page JS to fetch+save.
        if (lower.startsWith("blob:")) {
            val guessed = URLUtil.guessFileName(urlStr, contentDisposition, mimeType)
            downloadBlobUrl(urlStr, guessed)
            return@DownloadListener
        }
        try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val req = DownloadManager.Request(Uri.parse(urlStr)).apply {
                // Carry cookies for authenticated downloads
                CookieManager.getInstance().getCookie(urlStr)?.let { cookie ->
                    addRequestHeader("Cookie", cookie)
                }
                // Falls back to the WebView's own user agent when none is supplied.
                addRequestHeader("User-Agent", userAgent ?: binding.webView.settings.userAgentString)

                val fileName = URLUtil.guessFileName(urlStr, contentDisposition, mimeType)
                setTitle(fileName)
                setDescription("Downloading\u2026")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Files land in the public Downloads folder under the guessed name. For example, a
                // Content-Disposition of attachment; filename=r.pdf gives r.pdf.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverRoaming(true)
                setAllowedOverMetered(true)
            }
            dm.enqueue(req)

            // Two toasts are shown and the loader pulses for the default 1200 ms.
            Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
            pulseCenterLoader()
            Toast.makeText(this, "Downloading ${URLUtil.guessFileName(urlStr, contentDisposition, mimeType)}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A URI that DownloadManager.Request rejects, such as a non-http scheme, or a failing
            // enqueue, ends here with only a toast.
            Toast.makeText(this, "Download failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Loads the start URL, or shows the offline page when there is no network.
     */
    private fun loadStartUrl() {
        if (!isOnline()) { showOffline(); return }
        safeLoadUrl(AppConfig.START_URL)
    }

    /**
     * The central entry point for loads. Asset and blank pages always load. Remote URLs need a
     * network and an allowed domain. URLs containing .pdf are downloaded, and everything else
     * loads in the main WebView. Called from the clients, deep links, popups and
     * handleSpecialSchemes.
     */
    internal fun safeLoadUrl(url: String) {
        // Never block local assets or blank pages
        if (isOfflineAssetUrl(url) || url == "about:blank") { binding.webView.loadUrl(url); return }
        if (isRemoteHttpUrl(url) && !isOnline()) { showOffline(); return }
        // External domains open outside the app
        if (isRemoteHttpUrl(url) && !AppConfig.isAllowedInAppUrl(url)) {
            startImplicit(Intent(Intent.ACTION_VIEW, Uri.parse(url))); return
        }
        // Direct PDFs get downloaded via DownloadManager
        if (isPdfFileUrl(url)) {
            enqueueDirectDownload(url)
            return
        }
        // URLs with ?export=pdf load normally; auto-print triggers on page finish (flag set in handleSpecialSchemes)
        binding.webView.loadUrl(url)
    }

    private fun isOfflineAssetUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Offline asset detection:
        // - Always treat the offline page as an offline asset URL (to suppress spinners on first load)
        // - After we enter offline mode, treat any file:///android_asset/ as offline
        if (url.startsWith("file:///android_asset/offline.html")) return true
        return showingOffline && url.startsWith("file:///android_asset/")
    }

    // ---------- Link open ----------
    internal fun isRemoteHttpUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.US)
        return lower.startsWith("http://") || lower.startsWith("https://")
    }

    /**
     * Returns true when the URL was handled here and the caller must stop. Returns false for http
     * and https URLs the caller should load, and for custom schemes no app could open. The
     * export-pdf and .pdf checks run first, so they apply to http URLs too.
     */
    internal fun handleSpecialSchemes(url: String): Boolean {
        val lower = url.lowercase(Locale.US)

        // export=pdf: load normally, auto-print on page finish
        if (isExportPdfUrl(lower)) {
            // The load is posted, so it runs after shouldOverrideUrlLoading has already returned
            // true.
            autoPrintOnNextFinish = true
            binding.webView.post { safeLoadUrl(url) }
            return true
        }

        // Direct PDFs go straight to DownloadManager
        if (isPdfFileUrl(lower)) {
            // enqueueDirectDownload receives the original URL, not the lowercased copy, so the
            // case of the path is kept.
            enqueueDirectDownload(url)
            return true
        }

        // WhatsApp family: open outside the app WebView
        val uri = try { Uri.parse(url) } catch (_: Exception) { null }
        val host = uri?.host?.lowercase(Locale.US).orEmpty()
        // A host matches if it equals one of the first two exactly, or ends with the third as a
        // subdomain suffix.
        val isWhatsappHost =
            host == "wa.me" || host == "api.whatsapp.com" || host.endsWith(".whatsapp.com")

        when {
            // Phone / Email / SMS / WhatsApp explicit schemes
            lower.startsWith("tel:") ->
                startImplicit(Intent(Intent.ACTION_DIAL, Uri.parse(url)))

            lower.startsWith("mailto:") ->
                startImplicit(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))

            lower.startsWith("sms:") ->
                startImplicit(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

            lower.startsWith("whatsapp:") || isWhatsappHost ->
                startImplicit(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

            // intent:// links (OAuth, deep links, other apps)
            lower.startsWith("intent:") -> {
                // The intent is rebuilt from the URI with BROWSABLE added and its component and
                // selector cleared. Only activities that accept browsable intents can then be
                // chosen, never a named component.
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // If no app handles the intent, a package named in the URI opens its store
                    // details page. Any failure in that step is swallowed.
                    runCatching {
                        val fallbackIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        val pkg = fallbackIntent.`package`
                        if (!pkg.isNullOrBlank()) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
                        }
                    }
                } catch (_: Exception) {
                    // Other failures, such as a URI that Intent.parseUri rejects, end with a
                    // toast.
                    Toast.makeText(this, "No app found to handle action", Toast.LENGTH_SHORT).show()
                }
            }

            // Any other custom scheme (not http/https): try to launch externally
            !lower.startsWith("http:") && !lower.startsWith("https:") ->
                return try {
                    // Any other scheme is tried directly; returning false lets the WebView attempt
                    // it itself.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (_: Exception) {
                    false
                }

            // Anything else (http/https) is handled by the caller
            else -> return false
        }

        // Reached after the tel, mailto, sms, messaging and intent branches, which report the URL
        // as handled even when no app opened.
        return true
    }

    /**
     * For example, a path ending in report.pdf?v=2 counts, and so does a query holding a .pdf file
     * name.
     */
    private fun isPdfFileUrl(url: String): Boolean {
        // Treat any URL containing ".pdf" (case-insensitive) as a PDF,
        // even if the URL has extra query params like type=pdf&...
        val lower = url.lowercase(Locale.US)
        return lower.contains(".pdf")
    }

    private fun isExportPdfUrl(url: String): Boolean {
        // Matches export=pdf only as a whole query parameter. For example, ?id=7&export=pdf#top
        // matches, while ?export=pdfx and ?myexport=pdf do not.
        val regex = Regex("""[?&]export=pdf([&#]|$)""", RegexOption.IGNORE_CASE)
        return regex.containsMatchIn(url.lowercase(Locale.US))
    }

    private fun isPdfUrl(url: String): Boolean = isPdfFileUrl(url)

    // Google Docs viewer URL for a PDF
    @Suppress("unused")
    private fun googleDocUrl(url: String): String =
        "https://docs.google.com/gview?embedded=1&url=" + Uri.encode(url)

    /** Download any direct file URL via DownloadManager (PDF, images, etc.). */
    private fun enqueueDirectDownload(url: String, fileNameHint: String? = null) {
        // Shows the loader while the request is built and hides it right after enqueueing. Cookies
        // and the user agent come from the WebView, so the server sees the same session.
        try {
            showCenterLoader(true)
            Toast.makeText(this, "Preparing download...", Toast.LENGTH_SHORT).show()
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                addRequestHeader("User-Agent", binding.webView.settings.userAgentString)
                // A given hint wins; otherwise the name is guessed from the URL alone. For
                // example, a path ending in invoice.pdf gives invoice.pdf.
                val fileName = fileNameHint ?: URLUtil.guessFileName(url, null, null)
                setTitle(fileName)
                setDescription("Downloading\u2026")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverRoaming(true)
                setAllowedOverMetered(true)
            }
            val id = dm.enqueue(request)
            showCenterLoader(false)
            // enqueue returns the new download ID, and the named toast is shown only for a
            // positive ID.
            if (id > 0) {
                val name = fileNameHint ?: URLUtil.guessFileName(url, null, null)
                Toast.makeText(this, "Downloading $name", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            showCenterLoader(false)
            Toast.makeText(this, "Download failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    // ---------- UI Center Loader ----------
    private fun showCenterLoader(show: Boolean) {
        // The dialog is translucent and not cancelable, so it blocks touches until code dismisses
        // it.
        if (show) {
            if (centerLoader == null) {
                centerLoader = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
                    setCancelable(false)
                    val root = FrameLayout(this@MainActivity)
                    root.setBackgroundColor(0x33000000) // light mask
                    val spinner = ProgressBar(this@MainActivity, null, android.R.attr.progressBarStyleLarge)
                    val lp = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                    root.addView(spinner, lp)
                    setContentView(root)
                }
            }
            // Showing a dialog that is already visible is skipped; hiding when no dialog has been
            // built does nothing.
            if (centerLoader?.isShowing != true) centerLoader?.show()
        } else {
            centerLoader?.dismiss()
        }
    }

    /**
     * Shows the loader and schedules its hide on the WebView's queue after the given time, 1200 ms
     * by default.
     */
    private fun pulseCenterLoader(durationMs: Long = 1200) {
        showCenterLoader(true)
        binding.webView.postDelayed({ showCenterLoader(false) }, durationMs)
    }

    // ---------- JS Bridge ----------
    @JavascriptInterface fun jsPrint() { runOnUiThread { triggerPrint() } }

    /**
     * Bridge calls arrive on a WebView background thread, so this method, like jsPrint above, does
     * its work on the UI thread. Blank URLs are ignored.
     */
    @JavascriptInterface fun jsDownload(url: String?) {
        if (!url.isNullOrBlank()) runOnUiThread {
            enqueueDirectDownload(url)
            pulseCenterLoader()
        }
    }

    // Download a blob: URL via page-side fetch
    private fun downloadBlobUrl(blobUrl: String, fileName: String) {
        // Runs the page-side helper installed by injectPrintOverride. If the current page has not
        // been injected yet, the typeof guard turns the call into a no-op.
        try {
            // Show center loader while the page fetches the blob
            pulseCenterLoader()
            // JSONObject.quote returns a quoted, escaped string literal, so quotes or backslashes
            // in the URL or name cannot break the script.
            val safeUrl = JSONObject.quote(blobUrl)
            val safeName = JSONObject.quote(fileName)
            val js = """
                (function(){
                  if (typeof __androidDownloadBlobUrl === 'function') {
                    __androidDownloadBlobUrl($safeUrl, $safeName);
                  }
                })();
            """.trimIndent()
            binding.webView.evaluateJavascript(js, null)
        } catch (e: Exception) {
            Toast.makeText(this, "Download failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    // Save base64-encoded file data to Downloads (PDF, images, etc.)
    @JavascriptInterface
    fun jsDownloadBase64(fileName: String?, base64Data: String?, mimeType: String?) {
        // Runs on the bridge thread, so decoding and file writing happen off the UI thread and
        // only the toasts move back to it. A missing name or type defaults to statement.pdf and
        // application/pdf, matching what the fetch hook sends.
        if (base64Data.isNullOrBlank()) return
        val safeName = fileName?.takeIf { it.isNotBlank() } ?: "statement.pdf"
        val safeMime = mimeType?.takeIf { it.isNotBlank() } ?: "application/pdf"
        try {
            // Invalid base64 throws IllegalArgumentException, which the catch below turns into a
            // toast.
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            // From Android 10 on, the file is added as a MediaStore Downloads row and written
            // through that row's content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                    put(MediaStore.Downloads.MIME_TYPE, safeMime)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                uri?.let { u ->
                    contentResolver.openOutputStream(u)?.use { out: OutputStream ->
                        out.write(bytes)
                    }
                }
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!dir.exists()) dir.mkdirs()
                val outFile = File(dir, safeName)
                // The canonical path must stay inside Downloads. For example, a name of ../a.pdf
                // resolves to the parent folder, fails require with IllegalArgumentException and
                // ends in the catch toast.
                require(outFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    "Invalid file name"
                }
                FileOutputStream(outFile).use { fos -> fos.write(bytes) }
            }
            runOnUiThread {
                pulseCenterLoader()
                Toast.makeText(this, "Downloading $safeName", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            runOnUiThread {
                Toast.makeText(this, "PDF save failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Injects JS to:
     * - route window.print() -> AndroidPrint.jsPrint()
     * - capture blob: URLs and fetch() PDF responses and save via AndroidDownloadBase64 (jsDownloadBase64)
     * - route window.open of PDF URLs -> AndroidDownload.jsDownload, and of blob: URLs -> page-side blob save
     * - intercept clicks on blob: anchors and on anchors with .pdf / type=pdf / data-download="pdf"
     */
    private fun injectPrintOverride(webView: WebView) {
        // A single script installs every hook, and each hook checks its own window flag, so
        // running it again on the same page never wraps print, fetch, open or createObjectURL
        // twice. Blobs created through createObjectURL are remembered, so __androidDownloadBlobUrl
        // can save them without fetching again. PDF fetch responses are cloned, so the page still
        // receives an unread body while a copy goes to jsDownloadBase64. The click listener uses
        // the capture phase and walks up from the target, so a click on an icon inside a PDF link
        // is still caught.
        val js = """
            (function(){
              try {
                // Route window.print() to Android
                if (!window.__androidPrintHooked) {
                  window.__androidPrintHooked = true;
                  window.print = function(){ AndroidPrint.jsPrint(); };
                }

                // Keep map of blob: URLs -> Blob
                if (!window.__androidBlobMap) {
                  window.__androidBlobMap = new Map();
                  (function(){
                    const _create = URL.createObjectURL;
                    URL.createObjectURL = function(blob){
                      const url = _create.call(URL, blob);
                      try { window.__androidBlobMap.set(url, blob); } catch(e) {}
                      return url;
                    };
                  })();
                }

                // Save any blob via Android (images, PDFs, etc.)
                if (!window.__androidSaveBlob) {
                  window.__androidSaveBlob = function(blob, fileName) {
                    if (!blob) return;
                    var r = new FileReader();
                    r.onload = function(){
                      try {
                        var dataUrl = String(r.result || '');
                        var base64 = dataUrl.split(',')[1] || '';
                        AndroidDownloadBase64.jsDownloadBase64(fileName || 'download', base64, blob.type || '');
                      } catch(e){}
                    };
                    r.readAsDataURL(blob);
                  };
                }
                if (!window.__androidDownloadBlobUrl) {
                  window.__androidDownloadBlobUrl = function(url, fileName) {
                    try {
                      var b = window.__androidBlobMap && window.__androidBlobMap.get(url);
                      if (b) { window.__androidSaveBlob(b, fileName); return; }
                      fetch(url).then(function(r){ return r.blob(); }).then(function(b){
                        window.__androidSaveBlob(b, fileName);
                      }).catch(function(){});
                    } catch(e){}
                  };
                }

                // Hook window.fetch to capture PDF responses (GET/POST) and save directly
                if (!window.__androidFetchHooked) {
                  window.__androidFetchHooked = true;
                  const _fetch = window.fetch;
                  window.fetch = function(){
                    try {
                      return _fetch.apply(this, arguments).then(function(resp){
                        try {
                          const ct = (resp.headers && resp.headers.get && resp.headers.get('content-type')) || '';
                          if (ct && /application\/pdf/i.test(ct)) {
                            // Clone and read as blob, then stream to Android
                            resp.clone().blob().then(function(b){
                              try {
                                const r = new FileReader();
                                r.onload = function(){
                                  try {
                                    const dataUrl = String(r.result || '');
                                    const base64 = dataUrl.split(',')[1] || '';
                                    AndroidDownloadBase64.jsDownloadBase64('statement.pdf', base64, b.type || 'application/pdf');
                                  } catch(e){}
                                };
                                r.readAsDataURL(b);
                              } catch(e){}
                            }).catch(function(){});
                          }
                        } catch(e){}
                        return resp;
                      });
                    } catch(e) {
                      return _fetch.apply(this, arguments);
                    }
                  };
                }

                // Route window.open(PDF or blob:PDF) to Android download
                if (!window.__androidDlHooked) {
                  window.__androidDlHooked = true;
                  const _open = window.open;
                  window.open = function(u, n, f){
                    try {
                      if (typeof u === 'string') {
                        // Direct PDF URL
                        if (/\.pdf(\?|#|$)/i.test(u)) {
                          AndroidDownload.jsDownload(u);
                          return null;
                        }
                        // blob: URL case (any file type)
                        if (/^blob:/i.test(u)) {
                          window.__androidDownloadBlobUrl(u, 'download');
                          return null;
                        }
                      }
                    } catch(e){}
                    return _open ? _open.apply(window, arguments) : null;
                  };
                }

                // Intercept clicks on anchors/buttons for PDFs
                if (!window.__androidClickHooked) {
                  window.__androidClickHooked = true;
                  document.addEventListener('click', function(ev){
                    try {
                      var el = ev.target;
                      while (el && el !== document) {
                        // <a href="blob:..."> (images, PDFs, etc.)
                        if (el.tagName === 'A' && el.href && /^blob:/i.test(el.href)) {
                          var blobName = el.download || el.getAttribute('download') || 'download';
                          window.__androidDownloadBlobUrl(el.href, blobName);
                          ev.preventDefault(); return false;
                        }
                        // <a href="...pdf"> or ...type=pdf...
                        if (el.tagName === 'A' && el.href && (/\.pdf(\?|#|$)/i.test(el.href) || /type=pdf/i.test(el.href))) {
                          AndroidDownload.jsDownload(el.href);
                          ev.preventDefault(); return false;
                        }
                        // data-download="pdf" with data-url / href
                        if ((el.getAttribute && el.getAttribute('data-download') === 'pdf') ||
                            (el.dataset && el.dataset.download === 'pdf')) {
                          var href = (el.href || el.getAttribute('data-href') || el.getAttribute('data-url') || '');
                          if (href) { AndroidDownload.jsDownload(href); ev.preventDefault(); return false; }
                        }
                        el = el.parentNode;
                      }
                    } catch(e){}
                  }, true);
                }
              } catch(e){}
            })();
        """.trimIndent()
        // Each new document gets a fresh window object, so the hooks are installed again after
        // every page finishes.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Prints the WebView's current content through the system print dialog, as a job named after
     * the app. Called when page script invokes window.print.
     */
    private fun triggerPrint() {
        try {
            val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = getString(R.string.app_name) + " Web Page"
            val printAdapter = binding.webView.createPrintDocumentAdapter(jobName)
            pm.print(jobName, printAdapter, PrintAttributes.Builder().build())
        } catch (e: Exception) {
            Toast.makeText(this, "Print not available: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    // ---------- File chooser ----------
    private fun openFileChooser(fileChooserParams: WebChromeClient.FileChooserParams?) {
        val acceptTypes = fileChooserParams?.acceptTypes ?: arrayOf()
        val wantsImage = acceptTypes.any { it.contains("image", ignoreCase = true) } ||
                acceptTypes.isEmpty()

        // On Android 13 and later, the system photo picker allows one image; older versions use
        // GET_CONTENT for images and allow several.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && wantsImage) {
            val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
                .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1)
            fileChooserLauncher.launch(Intent.createChooser(intent, "Select image"))
            return
        }

        if (wantsImage) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            fileChooserLauncher.launch(Intent.createChooser(intent, "Select image"))
            return
        }

        // Non-image requests offer a fixed set of document types, whatever the page's accept list
        // says, and allow multiple selection.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "image/*",
                    "application/pdf",
                    "text/*",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "text/csv"
                )
            )
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val chooser = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intent)
            putExtra(Intent.EXTRA_TITLE, "Select file")
        }
        fileChooserLauncher.launch(chooser)
    }

    /**
     * The loader is shown before the callback check. If no callback is pending, it stays up until
     * onResume hides it 300 ms later.
     */
    private fun handleFileChooserResult(result: ActivityResult) {
        // Show loader while we process file selection and come back to page
        showCenterLoader(true)
        val cb = filePathCallback ?: return
        var uris: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                // A single result arrives in data and several arrive in clipData; a non-empty
                // clipData replaces the single URI. A cancelled or empty result delivers an empty
                // array.
                data.data?.let { single -> uris = arrayOf(single) }
                data.clipData?.let { clip ->
                    val list = mutableListOf<Uri>()
                    for (i in 0 until clip.itemCount) list.add(clip.getItemAt(i).uri)
                    if (list.isNotEmpty()) uris = list.toTypedArray()
                }
            }
        }
        Toast.makeText(this, "File selected, processing...", Toast.LENGTH_SHORT).show()
        cb.onReceiveValue(uris ?: arrayOf())
        // Small grace to ensure page resumes then hide loader
        binding.webView.postDelayed({ showCenterLoader(false) }, 500)
        // Cleared after answering, so the next chooser starts with no pending callback.
        filePathCallback = null
    }

    // ---------- Connectivity & Offline ----------
    private fun isOnline(): Boolean {
        // Only the INTERNET capability of the active network is checked.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns early if the offline page is already up. Otherwise it resets the resume state, hides
     * every loader, clears the page with about:blank, loads the bundled page and starts the
     * reconnect loop.
     */
    private fun showOffline() {
        if (showingOffline) {
            // If already showing offline and the current URL is the offline asset, do nothing.
            // Otherwise, ensure the asset is loaded.
            if (isOfflineAssetUrl(binding.webView.url)) return
        }
        showingOffline = true
        triedAutoReload = false
        resumeInFlight = false
        cancelAutoResume()
        binding.progressBar.visibility = View.GONE
        showCenterLoader(false)
        loadingToast?.cancel()
        setTitle(AppConfig.APP_DISPLAY_NAME)
        // Replace current (probably blank/error) page to avoid back returning to it
        binding.webView.stopLoading()
        binding.webView.loadUrl("about:blank")
        loadOfflineHtml()
        startOfflineReconnectLoop()
    }

    /**
     * The placeholders in offline.html are filled with the brand color and the app name before
     * loading. The base URL lets relative asset references resolve, and while showingOffline is
     * set, isOfflineAssetUrl covers both it and the history URL.
     */
    private fun loadOfflineHtml() {
        val html = assets.open("offline.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
            .replace("{{BRAND_COLOR}}", AppConfig.BRAND_COLOR)
            .replace("{{APP_NAME}}", AppConfig.APP_DISPLAY_NAME)
        binding.webView.loadDataWithBaseURL(
            "file:///android_asset/",
            html,
            "text/html",
            Charsets.UTF_8.name(),
            "file:///android_asset/offline.html"
        )
    }

    // JS helpers exposed to offline.html
    @JavascriptInterface fun getBrandColor(): String = AppConfig.BRAND_COLOR
    @JavascriptInterface fun getAppName(): String = AppConfig.APP_DISPLAY_NAME
    /**
     * Lets the offline page check connectivity; it is called on the bridge thread.
     */
    @JavascriptInterface fun isNetworkAvailable(): Boolean = isOnline()
    /**
     * The retry path from the offline page; the reload runs on the UI thread.
     */
    @JavascriptInterface
    fun retryFromOffline() {
        runOnUiThread {
            reloadLastOrStart()
        }
    }

    /**
     * Opens the wireless settings screen, or shows a toast if no settings screen can be started.
     */
    @JavascriptInterface
    fun openNetworkSettings() {
        runOnUiThread {
            try {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(this, "Open settings to enable internet", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * With no network, it stays offline, or switches to offline, and keeps the reconnect loop
     * running. When online, it stops the loop, clears showingOffline and loads the last remote
     * page or the start URL.
     */
    private fun reloadLastOrStart() {
        if (!isOnline()) {
            resumeInFlight = false
            if (!showingOffline) {
                showOffline()
            } else {
                startOfflineReconnectLoop()
            }
            return
        }
        cancelAutoResume()
        resumeInFlight = true
        triedAutoReload = true
        showingOffline = false
        // ALWAYS return to the last remote page (or start URL) when resuming from offline.
        val target = lastLoadedUrl?.takeIf { isRemoteHttpUrl(it) } ?: AppConfig.START_URL
        binding.webView.stopLoading()
        // The load is posted, so it runs after stopLoading and after the bridge call or callback
        // that invoked this method has returned.
        binding.webView.post {
            binding.webView.loadUrl(target)
        }
        // A check runs 4000 ms later. If the flag is set or the offline page is back, for example
        // after a load error called showOffline, the reconnect loop restarts; otherwise the resume
        // is finished.
        binding.webView.postDelayed({
            if (showingOffline || isOfflineAssetUrl(binding.webView.url)) {
                resumeInFlight = false
                showingOffline = true
                startOfflineReconnectLoop()
            } else {
                resumeInFlight = false
            }
        }, 4000)
    }

    private fun cancelAutoResume() {
        autoResumeRunnable?.let { binding.webView.removeCallbacks(it) }
        autoResumeRunnable = null
    }

    /**
     * Only one loop runs at a time, because the previous runnable is removed first. The first
     * check comes after 700 ms and then every 1000 ms. The loop ends when the network returns,
     * handing off to reloadLastOrStart, or when showingOffline is cleared.
     */
    private fun startOfflineReconnectLoop() {
        if (!showingOffline) return
        cancelAutoResume()
        val r = object : Runnable {
            override fun run() {
                if (!showingOffline) return
                if (isOnline()) {
                    reloadLastOrStart()
                    return
                }
                // The same runnable is reposted, so removeCallbacks in cancelAutoResume still
                // finds it.
                binding.webView.postDelayed(this, 1000)
            }
        }
        autoResumeRunnable = r
        binding.webView.postDelayed(r, 700)
    }

    /**
     * Listens to the system default network. Callbacks arrive on a ConnectivityManager thread, so
     * state checks and UI work move to the UI thread.
     */
    private fun registerNetworkCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    if (showingOffline) {
                        startOfflineReconnectLoop()
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                // Only capability changes that include INTERNET restart the loop; losing the
                // network is left to onLost.
                val hasInternet =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (hasInternet) {
                    runOnUiThread {
                        if (showingOffline) startOfflineReconnectLoop()
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    // Waits 900 ms and checks again, so a quick switch to another network does not
                    // flash the offline page.
                    binding.webView.postDelayed({
                        if (!isOnline() && !showingOffline) {
                            showOffline()
                        }
                    }, 900)
                }
            }
        }
        networkCallback = cb
        // Callbacks follow whichever network is the system default, so a switch between networks
        // is reported here.
        cm.registerDefaultNetworkCallback(cb)
    }

    /**
     * Stops the reconnect loop before the WebView goes away, destroys any leftover popups and
     * unregisters the network callback. runCatching absorbs a failed unregister.
     */
    override fun onDestroy() {
        cancelAutoResume()
        popupWebViews.forEach { it.destroy() }
        networkCallback?.let {
            runCatching {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ID 1001 is matched in onOptionsItemSelected.
        menu.add(0, 1001, 0, "Print/PDF")
        return true
    }

    /**
     * Prints the same way as triggerPrint, run directly because menu callbacks already run on the
     * UI thread.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1001) {
            try {
                val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
                val jobName = getString(R.string.app_name) + " Web Page"
                val printAdapter = binding.webView.createPrintDocumentAdapter(jobName)
                pm.print(jobName, printAdapter, PrintAttributes.Builder().build())
            } catch (e: Exception) {
                Toast.makeText(this, "Print not available: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ---------- Utils ----------
    internal fun startImplicit(intent: Intent) {
        // Any failure, such as ActivityNotFoundException, becomes a toast instead of a crash.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "No app found to handle action", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // If the loader was shown while we were navigating (PDF, file chooser, etc.)
        // make sure we return with the loader hidden.
        if (centerLoader?.isShowing == true) {
            binding.webView.postDelayed({ showCenterLoader(false) }, 300)
        }
    }

    /**
     * The WebView's back/forward list is saved into the same bundle, so a recreated activity can
     * restore it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    /**
     * Runs after onCreate has set up the clients and bridges, so the restored pages run under
     * them.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webView.restoreState(savedInstanceState)
    }
}
