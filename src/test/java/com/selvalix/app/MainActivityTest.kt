/*
 * Checks the launch flow: the launcher activity starts SiteActivity after a delay and then
 * finishes itself, and SiteActivity loads the start page into its WebView.
 */
package com.selvalix.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun splashHandsOverToSiteActivityWhichLoadsTheStartPage() {
        val context = RuntimeEnvironment.getApplication()
        // Uses the intent the system launcher would send; the !! throws if the manifest declares
        // no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Moves the main looper 800 ms ahead so that a delayed hand-off posted by the splash
        // screen can run.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SiteActivity::class.java.name, started.component!!.className)
        assertTrue(activity.isFinishing)
        val site = Robolectric.buildActivity(SiteActivity::class.java, started).setup().get()
        assertEquals("https://movies.example/?reg=1&mob=1&ver=1.7", shadowOf(site.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
