/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into system
 * notifications that open SiteActivity. For each message it creates or refreshes the channel and
 * builds an intent carrying the optional "url" data field. It then posts under a counter read from
 * and written back to shared preferences, so notifications do not replace one another.
 */
package com.selvalix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private var notificationId = 1
    private val channelId = "CHANNEL_ID"
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data-only messages have no notification part and are ignored here.
        remoteMessage.notification?.let { notification ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                val channel = NotificationChannel(
                    channelId,
                    "User-specific notifications",
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = "Make sound"
                // Creating a channel whose id already exists keeps its importance, so repeating
                // this per message only refreshes its name and description.
                notificationManager.createNotificationChannel(channel)

            }

            val title = notification.title
            val body = notification.body
            val url = remoteMessage.data["url"];

            val intent =  Intent(this, SiteActivity::class.java)
            // NEW_TASK is required to start an activity from a service; CLEAR_TOP drops anything
            // stacked above an existing SiteActivity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            url?.let {
                intent.putExtra("url", it)
            }

            // Each notification gets its own id, kept across messages in preferences
            val sharedPreferences = getSharedPreferences("not", MODE_PRIVATE)
            // The counter is also the PendingIntent request code: intents differing only in extras
            // would otherwise match and reuse the old url. Example: the first message uses 1 and
            // stores 2, the next uses 2.
            val id = sharedPreferences.getInt("not", 1)

            val pendingIntent = PendingIntent.getActivity(
                this,
                id,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            val notificationBuilder =
                NotificationCompat.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.logo_push_white)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build()

            with(NotificationManagerCompat.from(this)) {
                notify(id, notificationBuilder)
            }

            sharedPreferences.edit().putInt("not", id + 1).apply()
        }
    }


}
