/*
 * Posts one reminder notification for alarm broadcasts with action "notif3" and ignores all
 * others. onReceive sets mContext before createNotification runs, and that method reads it
 * throughout. The notification takes its title and text from TextLocale2's third entries and uses
 * the shared channel, created on API 26 and above with a raw sound. It opens MainActivity on tap
 * and is posted under id 333.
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

class AlarmReceiver3 : BroadcastReceiver() {
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("LOGI", "on ALARM RECEIVE 333")
        when (intent?.action) {
            "notif3" -> {
                // A null context fails here with NullPointerException, so no notification is
                // attempted.
                mContext = context!!
                createNotification()
            }
        }
    }
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createNotification() {
        val title = TextLocale2.title3
        val desc = TextLocale2.content3
        val sound = Uri.parse("android.resource://" + mContext.applicationContext.packageName + "/" + R.raw.not2)
        // This id is shared with the other two alarm receivers. createNotificationChannel on an
        // existing id leaves its importance and sound as first set, so the IMPORTANCE_HIGH here
        // takes effect only if this call creates the channel.
        val channelId="myLunarChannel1"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "reminder notif"
            val description = "Provides information reminder"
            val importance = NotificationManager.IMPORTANCE_HIGH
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
        // With no setPriority, devices below API 26 show default priority. The builder's sound and
        // the 1000 ms wait-and-vibrate pattern also apply only there. launcher_icon must load as a
        // BitmapDrawable for the large icon.
        val builder = NotificationCompat.Builder(mContext, channelId)
                .setContentTitle(title)
                .setContentText(desc)
                .setAutoCancel(true)
                .setSound(sound)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSmallIcon(R.mipmap.launcher_icon)
                .setLargeIcon((mContext.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable).bitmap)
        Log.e("LOGI", "RECEIVE builder")

        val intent = Intent(mContext, MainActivity::class.java)
        intent.putExtra("tag_notif","notif1")
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 333, the notification's id, plus FLAG_CANCEL_CURRENT cancels only this
        // reminder's earlier PendingIntent for MainActivity first.
        builder.setContentIntent(PendingIntent.getActivity(mContext, 333,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT))
        Log.e("LOGI", "RECEIVE create intent")

        val notification = builder.build()
        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 333 means a repeat alarm replaces the notification already shown by this receiver.
        notificationManager.notify(333, notification)
        Log.e("LOGI", "RECEIVE notify")
    }

    /**
     * Only onReceive assigns this; a read before that throws UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context
}
