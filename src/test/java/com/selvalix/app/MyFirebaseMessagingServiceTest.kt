/*
 * Sends MyFirebaseMessagingService hand-built RemoteMessage objects and checks what it posts
 * through the shadowed NotificationManager. A message with a title becomes a notification, and
 * tapping it opens SiteActivity on the message's url. A message with no notification keys posts
 * nothing. The test also checks that the manifest registers the service for the messaging event
 * and that the counter in the "not" preferences has advanced.
 */
package com.selvalix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private fun message(url: String, title: String?) = RemoteMessage(Bundle().apply {
        // The notification keys are added only for a non-null title, so message(url, null) carries
        // just the url data entry.
        title?.let { putString("gcm.n.e", "1"); putString("gcm.n.title", it); putString("gcm.n.body", "Body of $it") }
        putString("url", url)
    })

    @Test
    fun eachPushNotifiesAndOpensItsOwnPage() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val pushes = listOf("Film" to "https://movies.example/film/42", "Chat" to "https://movies.example/chat_mini/")
        pushes.forEach { (title, url) -> service.onMessageReceived(message(url, title)) }
        service.onMessageReceived(message("https://movies.example/kab.php", null))

        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        // Two, not three: the data-only message posts no notification.
        assertEquals(2, notifications.size())
        pushes.forEachIndexed { i, (title, url) ->
            val notification = notifications.getNotification(i + 1)
            assertEquals("CHANNEL_ID", notification.channelId)
            assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Body of $title", notification.extras.getString(Notification.EXTRA_TEXT))
            assertEquals(R.drawable.logo_push_white, notification.smallIcon.resId)
            // A non-zero result means auto-cancel is set, so a tap dismisses the notification.
            assertNotEquals(0, notification.flags and Notification.FLAG_AUTO_CANCEL)
            val tap = shadowOf(notification.contentIntent).savedIntent
            assertEquals(SiteActivity::class.java.name, tap.component!!.className)
            assertEquals(url, tap.getStringExtra("url"))
        }
        val declared = service.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.packageName), 0)
        // single() fails if no service or more than one service answers the action.
        assertEquals(MyFirebaseMessagingService::class.java.name, declared.single().serviceInfo.name)
        // With ids 1 and 2 used, the stored counter is expected to be 3; the default of 1 is read
        // only if nothing was ever stored.
        assertEquals(3, service.getSharedPreferences("not", Context.MODE_PRIVATE).getInt("not", 1))
    }
}
