/*
 * Posts one reminder notification when an alarm broadcast with action "notif2" arrives; other
 * actions do nothing. The context from onReceive is kept in mContext, so createNotification must
 * run after it is set. The title and text come from TextLocale2's second entries, and the channel
 * is registered on API 26 and above with a raw sound. The notification opens MainActivity on tap
 * and is posted under id 222.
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

class AlarmReceiver2 : BroadcastReceiver() {
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("LOGI", "on ALARM RECEIVE 222")
        when (intent?.action) {
            "notif2" -> {
                // Without a context this throws before createNotification is reached.
                mContext = context!!
                createNotification()
            }
        }
    }
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun createNotification() {
        val title = TextLocale2.title2
        val desc = TextLocale2.content2
        val sound = Uri.parse("android.resource://" + mContext.applicationContext.packageName + "/" + R.raw.not2)
        // This is the same channel id as AlarmReceiver1 and AlarmReceiver3. An existing channel
        // keeps the importance and sound it was first created with, so the IMPORTANCE_HIGH asked
        // for here applies only if this receiver creates the channel first.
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
        // There is no setPriority call here, so below API 26 the notification keeps default
        // priority. The sound and the vibrate pattern of 1000 ms waits and pulses also matter only
        // there. The large icon needs launcher_icon to load as a BitmapDrawable.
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

        val intent=Intent(mContext,MainActivity::class.java)
        intent.putExtra("tag_notif","notif1")
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // With request code 222, the notification's id, and FLAG_CANCEL_CURRENT, only this
        // reminder's earlier PendingIntent to MainActivity is cancelled and replaced.
        builder.setContentIntent(PendingIntent.getActivity(mContext, 222,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT))
        Log.e("LOGI", "RECEIVE create intent")

        val notification = builder.build()
        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing id 222 updates the earlier notification from this receiver rather than adding a
        // second one.
        notificationManager.notify(222, notification)
        Log.e("LOGI", "RECEIVE notify")
    }

    /**
     * This field is lateinit and assigned only in onReceive; any earlier read throws.
     */
    lateinit var mContext: Context
}
