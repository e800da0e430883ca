/*
 * Drives SiteActivity under Robolectric and checks its WebView behaviour through shadows. Each
 * test builds a fresh activity with launch(), which runs the create, start and resume steps. The
 * test then feeds events straight into the WebViewClient, the WebChromeClient, the download
 * listener or the views. It reads the results back from lastLoadedUrl, view visibility, started
 * intents and the system services. Some checks use reflection to reach private listeners, bridges
 * and Firebase caches.
 */
package com.selvalix.app

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.FirebaseApp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SiteActivityTest {

    /**
     * The url extra is set only when one is given, so launch() with no argument tests the default
     * start page.
     */
    private fun launch(url: String? = null): SiteActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SiteActivity::class.java)
        url?.let { intent.putExtra("url", it) }
        return Robolectric.buildActivity(SiteActivity::class.java, intent).setup().get()
    }

    private val SiteActivity.web get() = findViewById<WebView>(R.id.webView)

    @Test
    fun startPageTakesOnlyNetworkUrlExtras() {
        // An https extra is loaded as it is given.
        assertEquals("https://movies.example/film/42", shadowOf(launch("https://movies.example/film/42").web).lastLoadedUrl)
        // A javascript: extra is not loaded, and the page falls back to START.
        assertEquals(START, shadowOf(launch("javascript:alert(1)").web).lastLoadedUrl)
    }

    @Test
    fun offlineScreenShowsUntilTheNetworkComesBack() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Keeps the real network info so that connectivity can be brought back later in the test.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager).apply { setActiveNetworkInfo(null) }
        val controller = Robolectric.buildActivity(SiteActivity::class.java).setup()
        val activity = controller.get()
        val error = activity.findViewById<View>(R.id.error_connection_layout)
        // A null lastLoadedUrl means nothing was loaded while the device was offline.
        assertNull(shadowOf(activity.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, error.visibility)

        connectivity.setActiveNetworkInfo(network)
        // Advancing 1400 ms gives the activity's repeated connectivity check time to notice the
        // network and load START.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
        assertEquals(START, shadowOf(activity.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(View.INVISIBLE, error.visibility)

        // Once the screen is gone, the checks stop
        connectivity.setActiveNetworkInfo(null)
        controller.destroy()
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
        // The error view stays hidden even though the device is offline again, so no check ran
        // after destroy.
        assertEquals(View.INVISIBLE, error.visibility)
    }

    @Test
    fun bottomNavigationLoadsItsPages() {
        val activity = launch()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Each selection is expected to load its page; home expects the bare host with no query,
        // unlike START.
        mapOf(
            R.id.chat to "https://movies.example/chat_mini/",
            R.id.history to "https://movies.example/film/istor.php",
            R.id.fav to "https://movies.example/film/zakl.php",
            R.id.settings to "https://movies.example/kab.php",
            R.id.home to "https://movies.example",
        ).forEach { (item, url) ->
            nav.selectedItemId = item
            assertEquals(url, shadowOf(activity.web).lastLoadedUrl)
        }
    }

    @Test
    fun pullToRefreshReloadsAndIsEnabledOnlyAtTheTop() {
        val activity = launch()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout has no public way to fire its refresh listener, so the private
        // mListener field is read; this depends on the library's internal field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        // Refreshing is expected to reload the current page exactly once.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)

        activity.web.scrollTo(0, 300)
        // onScrollChanged is called by hand because scrollTo alone fires no listener under
        // Robolectric; at scrollY 300 pull-to-refresh turns off.
        activity.onScrollChanged()
        assertFalse(swipe.isEnabled)
        activity.web.scrollTo(0, 0)
        activity.onScrollChanged()
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun pageProgressDrivesTheBarsAndAddsTheTokenBridge() {
        val activity = launch()
        val web = activity.web
        val pb = activity.findViewById<ProgressBar>(R.id.pb)
        val overlay = activity.findViewById<View>(R.id.progressBar)
        // The spinner is set first so the test can see that it clears only at 100 percent.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply { isRefreshing = true }
        val chrome = shadowOf(web).webChromeClient
        // At 70 percent the bar shows the value and the overlay stays visible.
        chrome.onProgressChanged(web, 70)
        assertEquals(70, pb.progress)
        assertEquals(View.VISIBLE, overlay.visibility)
        // At 71 percent the overlay hides and the page shows, while the refresh spinner keeps
        // running.
        chrome.onProgressChanged(web, 71)
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertTrue(swipe.isRefreshing)
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, pb.visibility)
        assertFalse(swipe.isRefreshing)

        val client = shadowOf(web).webViewClient
        // A new page start shows the progress bar again, and finishing hides it.
        client.onPageStarted(web, START, null)
        assertEquals(View.VISIBLE, pb.visibility)
        client.onPageFinished(web, START)
        assertEquals(View.GONE, pb.visibility)
        val bridge = shadowOf(web).getJavascriptInterface("AndroidFunctions")
        // The bridge's class is not visible here, so sendToken is called by reflection; it is
        // expected to log the token under the tag sendToken.
        bridge.javaClass.getMethod("sendToken", String::class.java).apply { isAccessible = true }.invoke(bridge, "t0k")
        assertTrue(ShadowLog.getLogsForTag("sendToken").any { it.msg == "sendToken: t0k" })
    }

    @Test
    fun downloadIsSavedInDownloadsUnderTheGuessedName() {
        // Robolectric's MimeTypeMap starts empty, so pdf is registered to let the file extension
        // be derived from the mime type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val activity = launch()
        // Passes an empty content disposition, so the name must come from the url and the mime
        // type.
        shadowOf(activity.web).downloadListener.onDownloadStart("https://movies.example/get?id=5", "", null, "application/pdf", 1)
        // Reads the first and only request queued with DownloadManager.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://movies.example/get?id=5", request.uri.toString())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The expected name joins the host and the last path segment with the pdf extension and
        // drops the query; comparing as File objects removes any path formatting differences.
        assertEquals(File(downloads, "movies.example_get.pdf"), File(request.destination.path!!))
    }

    @Test
    fun fullScreenVideoTakesThePlaceOfPageAndNavigation() {
        val activity = launch()
        val nav = activity.findViewById<View>(R.id.bottomNavigationView)
        val container = activity.findViewById<View>(R.id.customViewContainer)
        val chrome = shadowOf(activity.web).webChromeClient
        val video = View(activity)

        // Showing the custom view takes the bottom navigation out of its parent, hides the page
        // and puts the video in the container.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
        assertNull(nav.parent)
        assertEquals(View.INVISIBLE, activity.web.visibility)
        assertSame(container, video.parent)
        assertEquals(View.VISIBLE, container.visibility)
        // Landscape is requested only after a delay, so the looper is moved 400 ms ahead before
        // the check.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // Hiding the view brings back portrait at once and puts the navigation back under
        // relativeLayout.
        chrome.onHideCustomView()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(View.INVISIBLE, container.visibility)
        assertSame(activity.findViewById(R.id.relativeLayout), nav.parent)
        assertEquals(View.VISIBLE, nav.visibility)
    }

    @Test
    fun backKeyGoesBackInTheWebViewWhileItCan() {
        val activity = launch()
        val web = shadowOf(activity.web)
        web.setCanGoBack(true)
        // Returning true means onKeyDown used the back key for WebView history.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        // Once there is no history, a full down and up back press takes the normal path, which
        // finishes the activity without another goBack.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun messengerLinksOpenOutsideAndOthersStay() {
        val activity = launch()
        val client = shadowOf(activity.web).webViewClient
        // Each of these messenger hosts is expected to be opened in an outside app with an
        // ACTION_VIEW intent, while the WebView is told to skip the load.
        for (link in listOf("https://vk.com/a", "https://connect.ok.ru/a", "https://t.me/a", "https://api.whatsapp.com/a")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, link))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link, opened.dataString)
        }
        // A link on the site stays in the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, "https://movies.example/film/42"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sslErrorCanOnlyCancelTheLoad() {
        val activity = launch()
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        // Both dialog buttons are pressed, each on a new error, to show that neither one calls
        // proceed.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            shadowOf(activity.web).webViewClient.onReceivedSslError(activity.web, handler, null)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Ssl cert invalid", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(button).performClick()
            // Runs the click handlers that the dialog posts to the main looper before the next
            // pass.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("cancel"), answers)
    }

    @Test
    fun downloadFileWritesWhatTheUrlServes() {
        val source = File.createTempFile("film", ".txt").apply { deleteOnExit(); writeText("frames") }
        val target = File(source.parentFile, "copy-" + source.name).apply { deleteOnExit() }
        // A file: url makes the download local; because the content is read right after the call,
        // downloadFile must finish writing before it returns.
        launch().downloadFile(source.toURI().toURL(), target.path)
        assertEquals("frames", target.readText())
    }

    @Test
    fun pageSubscribesToItsTopicThroughTheBridge() {
        // As in a new process: SiteActivity initializes Firebase, whose topic store is made for this test's app
        FirebaseApp.clearInstancesForTest()
        // TopicsStore keeps a static cache that would still point at the previous FirebaseApp, so
        // it is cleared by reflection.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches")
            .apply { isAccessible = true }.invoke(null)
        val activity = launch()
        (shadowOf(activity.web).getJavascriptInterface("Android") as SiteActivity.ScriptInterface).setId("user42")
        // Without Play services FirebaseMessaging keeps the subscription queued in its preferences
        val topics = activity.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // The subscription is written from another thread, so the test polls for up to 5 s,
        // sleeping 50 ms and running main looper tasks on each pass.
        val deadline = System.currentTimeMillis() + 5000
        while (!topics.contains("topic_operation_queue") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The queued operation is expected to name the id passed to setId.
        assertEquals("S!user42,", topics.getString("topic_operation_queue", null))
    }

    private companion object {
        /**
         * The default start page with its query parameters, which is loaded when no usable url
         * extra is given.
         */
        const val START = "https://movies.example/?reg=1&mob=1&ver=1.7"
    }
}
