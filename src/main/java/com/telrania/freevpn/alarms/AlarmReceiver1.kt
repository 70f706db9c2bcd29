/*
 * Posts one reminder notification when an alarm broadcast with action "notif1" arrives, and
 * ignores any other action. onReceive stores the context in mContext before calling
 * createNotification, which depends on that field. createNotification takes title and text from
 * TextLocale2 and, on API 26 and above, registers the shared channel with a sound from res/raw. It
 * then builds the notification with a tap intent to MainActivity and posts it under id 111.
 */
package com.telrania.freevpn.alarms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.privetro.vpn.TextLocale2
import com.telrania.freevpn.MainActivity
import com.telrania.freevpn.R

class AlarmReceiver1 : BroadcastReceiver() {
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("LOGI", "on ALARM RECEIVE 111")
        when (intent?.action) {
            "notif1" -> {
                // A null context throws here, before any notification work starts.
                mContext = context!!
                createNotification()
            }
        }
    }
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createNotification() {
        val title = TextLocale2.title1
        val desc = TextLocale2.content1
        val sound = Uri.parse("android.resource://" + mContext.applicationContext.packageName + "/" + R.raw.not2)
        // This channel id is shared with AlarmReceiver2 and AlarmReceiver3. Once the channel
        // exists, re-creating it does not change its importance or sound, so whichever receiver
        // runs first sets them; this one asks for IMPORTANCE_MAX.
        val channelId="myLunarChannel1"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "reminder notif"
            val description = "Provides information reminder"
            val importance = NotificationManager.IMPORTANCE_MAX
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            channel.enableVibration(true)
            channel.setShowBadge(false)
            channel.setSound(sound, AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            val mNotificationManager = mContext.getSystemService(NotificationManager::class.java)
            mNotificationManager.createNotificationChannel(channel)
        }
        Log.e("LOGI", "RECEIVE create channel")
        // Sound, vibration and PRIORITY_MAX on the builder count only below API 26, where there
        // are no channels. The vibrate array alternates wait and vibrate durations in
        // milliseconds, starting with a wait, here five steps of 1000. The large icon requires
        // launcher_icon to load as a BitmapDrawable.
        val builder = NotificationCompat.Builder(mContext, channelId)
                .setContentTitle(title)
                .setContentText(desc)
                .setAutoCancel(true)
                .setSound(sound)
                .setPriority(Notification.PRIORITY_MAX)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSmallIcon(R.mipmap.launcher_icon)
                .setLargeIcon((mContext.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable).bitmap)
        Log.e("LOGI", "RECEIVE builder")

        val intent = Intent(mContext, MainActivity::class.java)
        intent.putExtra("tag_notif","notif1")
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 111, the notification's id, with FLAG_CANCEL_CURRENT cancels only this
        // reminder's earlier PendingIntent for MainActivity. Extras play no part in that match.
        builder.setContentIntent(PendingIntent.getActivity(mContext, 111,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT))
        Log.e("LOGI", "RECEIVE create intent")

        val notification = builder.build()
        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing id 111 replaces this receiver's earlier notification instead of stacking
        // another.
        notificationManager.notify(111, notification)
        Log.e("LOGI", "RECEIVE notify")
    }

    /**
     * Set only in onReceive; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context
}
