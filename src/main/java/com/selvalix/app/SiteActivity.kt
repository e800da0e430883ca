/*
 * Shows the site in a WebView framed by a bottom bar, an error layout and progress indicators.
 * onCreate picks the start URL, wires navigation, downloads, refresh and both WebView clients,
 * loads the page, then starts loadMainPage, which reschedules itself every TIME_OUT ms and swaps
 * WebView and error layout as connectivity changes. The mustReconnection flag, shared by onCreate
 * and that loop, makes a page reload only after a lost connection returns. onDestroy stops the
 * loop; pages reach native code through the "Android" and "AndroidFunctions" bridges.
 */
package com.selvalix.app

import android.app.DownloadManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import java.io.FileOutputStream
import java.net.URL
import java.nio.channels.Channels

class SiteActivity : AppCompatActivity(), ViewTreeObserver.OnScrollChangedListener {

    private var webView: WebView? = null
    private var mProgressBar: ProgressBar? = null
    private var customViewContainer: FrameLayout? = null

    private var errorConnectionLayout: RelativeLayout? = null
    /**
     * Full-screen loading overlay, hidden once a page passes 70% progress; nothing here shows it
     * again. mProgressBar is the separate per-page bar.
     */
    private var progressBar: RelativeLayout? = null

    /**
     * Start page; onCreate may replace it with a notification's url extra, and the reconnection
     * loop reloads this value, not the page last viewed.
     */
    private var url ="https://movies.example/?reg=1&mob=1&ver=1.7"
    private val TIME_OUT = 1400L
    /**
     * True while a load is owed: set when the network is lost, cleared once the page loads, so an
     * online page is not reloaded every poll.
     */
    private var mustReconnection = true
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread;
     * onDestroy clears it.
     */
    private val reconnectionHandler = Handler()

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Проверка доступности сети, если сети нет, то отображаем
     * "Проблемы с соединением"; проверка повторяется каждые TIME_OUT мс.
     * */
    private fun loadMainPage() {
        // Trace: online at start, onCreate already loaded and cleared the flag, so nothing
        // happens; when the connection drops the second branch sets the flag and shows the error
        // layout; on the first poll back online this branch loads url once.
        if ((isNetworkAvailable()) && (mustReconnection)) { //when connection enable and must reconnection
            mustReconnection = false
            errorConnectionLayout!!.visibility = RelativeLayout.INVISIBLE
            webView!!.visibility = WebView.VISIBLE
            webView!!.loadUrl(url)
        }
        if (!isNetworkAvailable()) { //when no connection
            mustReconnection = true
            webView!!.visibility = WebView.INVISIBLE
            errorConnectionLayout!!.visibility = RelativeLayout.VISIBLE
        }
        // Each call schedules the next, so the check runs every TIME_OUT ms for the life of the
        // activity.
        reconnectionHandler.postDelayed(Runnable {
            loadMainPage()
        }, TIME_OUT)
    }

    override fun onDestroy() {
        // Passing null removes every pending runnable, ending the loop and releasing its reference
        // to the activity.
        reconnectionHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isNetworkUrl accepts only http and https, so a missing or other-scheme extra leaves the
        // default start page.
        url = intent.getStringExtra("url")?.takeIf { URLUtil.isNetworkUrl(it) } ?: url
        val uiModeManager = applicationContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Reads the system night mode before the AppCompat override below; light and dark both
        // paint the bars black, auto and custom keep the theme colors.
        when (uiModeManager.nightMode) {
            UiModeManager.MODE_NIGHT_NO -> {
                window.statusBarColor = Color.BLACK
                window.navigationBarColor = Color.BLACK
            }
            UiModeManager.MODE_NIGHT_YES -> {
                window.statusBarColor = Color.BLACK
                window.navigationBarColor = Color.BLACK
            }
            UiModeManager.MODE_NIGHT_AUTO -> {}
            UiModeManager.MODE_NIGHT_CUSTOM -> {}
        }

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_site)

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Each tab loads its section page directly; this local url shadows the field, so the
        // reconnection loop still returns to the start page.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            val url = when (it.itemId) {
                R.id.chat -> "https://movies.example/chat_mini/"
                R.id.history -> "https://movies.example/film/istor.php"
                R.id.fav -> "https://movies.example/film/zakl.php"
                R.id.settings -> "https://movies.example/kab.php";
                else -> "https://movies.example";
            }
            webView!!.loadUrl(url);
            true
        }


        customViewContainer = findViewById(R.id.customViewContainer)
        progressBar = findViewById(R.id.progressBar)
        errorConnectionLayout = findViewById(R.id.error_connection_layout)

        webView = findViewById(R.id.webView)
        // Without a WebView in the layout, all setup below, including the first load and the
        // reconnection loop, is skipped.
        if (webView != null) {
            val webSettings = webView!!.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
            webSettings.setSupportZoom(true)
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            webSettings.saveFormData = true
            webSettings.allowContentAccess = true
            webSettings.allowFileAccess = true
            webSettings.allowFileAccessFromFileURLs = false
            webSettings.allowUniversalAccessFromFileURLs = false
            webSettings.defaultTextEncodingName = "utf-8"
            webSettings.builtInZoomControls = true
            val agent = webSettings.userAgentString
            // Removing the "; wv" token makes the user agent look like regular mobile Chrome
            // rather than an embedded WebView.
            webSettings.userAgentString = agent.replace("; wv", "")
            webSettings.databaseEnabled = true

            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

            // Downloads are handed to the system DownloadManager, which fetches in the background
            // and notifies on completion; files land in public Downloads with a prefix before the
            // name guessed from URL, Content-Disposition and MIME type.
            webView!!.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
                var request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) //Notify client once download is completed!
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "movies.example_${filename}")

                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }


            val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            // The spinner set here is cleared by onProgressChanged when the reload reaches 100.
            swipeRefresh.setOnRefreshListener {
                webView!!.reload()

                swipeRefresh.isRefreshing = true
            }
            webView!!.viewTreeObserver.addOnScrollChangedListener(this)

            mProgressBar = findViewById(R.id.pb)
            webView!!.webViewClient = WebViewClt()

            val navView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)

            webView!!.webChromeClient = object : WebChromeClient() {


                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Example: progress 71 hides the overlay and reveals the WebView; the
                    // visibility check keeps this from repeating.
                    if (newProgress > 70) {
                        if (progressBar!!.visibility == RelativeLayout.VISIBLE) {
                            progressBar!!.visibility = RelativeLayout.INVISIBLE
                            webView!!.visibility = WebView.VISIBLE
                        }
                    }

                    mProgressBar!!.progress = newProgress
                    if (newProgress == 100) {
                        mProgressBar!!.visibility = View.GONE
                        if (swipeRefresh.isRefreshing) {
                            swipeRefresh.isRefreshing = false
                        }
                    }
                }

                // Fullscreen video: the bottom bar is removed from the layout, the WebView hidden,
                // the video view shown in the container with immersive flags, and landscape
                // requested 400 ms later.
                override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                    super.onShowCustomView(view, callback)
                    navView.visibility = View.INVISIBLE
                    val mainLayout = findViewById<RelativeLayout>(R.id.relativeLayout)
                    mainLayout.removeView(navView)



                    webView!!.visibility = WebView.INVISIBLE
                    customViewContainer!!.addView(view)
                    customViewContainer!!.visibility = View.VISIBLE
                    customViewContainer!!.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    Handler().postDelayed({
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }, 400)


                }

                // Undoes onShowCustomView and must follow it, since addView throws if navView
                // still has a parent.
                override fun onHideCustomView() {
                    super.onHideCustomView()
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    webView!!.visibility = WebView.VISIBLE
                    customViewContainer!!.visibility = View.INVISIBLE
                    var mainLayout = findViewById<RelativeLayout>(R.id.relativeLayout)
                    mainLayout.addView(navView)
                    navView.visibility = View.VISIBLE
                }
            }


            // Firebase must be initialised before a page can call Android.setId, which uses
            // Firebase Messaging.
            FirebaseApp.initializeApp(this)
            webView!!.addJavascriptInterface(ScriptInterface(), "Android")

            // Loads at once instead of waiting for a poll; loadMainPage then runs immediately and,
            // with the flag cleared, does not load again, while offline it shows the error layout.
            if (isNetworkAvailable()) { //when booting the application, if there is a connection, then we show the main page
                mustReconnection = false
                webView!!.loadUrl(url)
            }

            loadMainPage()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back walks the WebView history first; only when there is none does the default close the
        // activity.
        return if (keyCode == KeyEvent.KEYCODE_BACK && webView!!.canGoBack()) {
            webView!!.goBack()
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onScrollChanged() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Pull-to-refresh works only at scroll position 0, so dragging down inside a scrolled page
        // scrolls instead of reloading.
        swipeRefreshLayout.isEnabled = webView!!.scrollY == 0
    }

    /**
     * Streams the resource at url into outputFileName on the calling thread until the source ends;
     * exceptions are caught, so it returns normally whether or not the copy succeeded.
     */
    fun downloadFile(url: URL, outputFileName: String) {
        try {
            Channels.newChannel(url.openStream()).use { rbc ->
                FileOutputStream(outputFileName).use { fos -> fos.channel.transferFrom(rbc, 0L, Long.MAX_VALUE) }
            }
        } catch (e: Exception) {
        }
    }

   inner  class ScriptInterface{
       private val TAG = "SiteActivity"
       @JavascriptInterface
        fun setId(id: String) {
           Log.d(TAG,"setId: $id");
           // Subscribes this device to the FCM topic named by the page, so that topic's messages
           // reach MyFirebaseMessagingService.
           Firebase.messaging.subscribeToTopic(id)
       }
   }


    inner class WebViewClt() : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            mProgressBar!!.visibility = View.VISIBLE
        }

        /**
         * An interface added here is visible to scripts only from the next page load on, so the
         * page just finished cannot call sendToken, which only logs.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            mProgressBar!!.visibility = View.GONE
            webView!!.addJavascriptInterface(object {
                @JavascriptInterface
                fun sendToken(token: String?) {
                   Log.e("sendToken","sendToken: $token");
                }
            }, "AndroidFunctions")
        }

        /**
         * Matching is by substring anywhere in the URL, so any URL containing these strings opens
         * in an external app via ACTION_VIEW; false lets the WebView load the rest.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlS: String): Boolean {
            if (urlS.contains("vk.com") || urlS.contains("connect.ok") || urlS.contains("t.me") || urlS.contains("api.whatsapp")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlS))
                startActivity(intent)
                return true
            }
            else return false
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            Log.e("error", "error: $error")
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            val builder = AlertDialog.Builder(this@SiteActivity);
            builder.setMessage("Ssl cert invalid");
            builder.setNegativeButton("cancel") { _, _ ->
                handler?.cancel()
            };
            val dialog = builder.create();
            dialog.show();

        }

    }
}
