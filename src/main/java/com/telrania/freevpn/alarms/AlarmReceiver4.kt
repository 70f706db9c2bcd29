/*
 * Posts one reminder notification with id 444 when a broadcast with action "notif4" arrives.
 * onReceive stores the context in mContext and then calls createNotification, which depends on
 * that assignment because it reads mContext throughout. The notification uses channel
 * "myLunarChannel1", the same channel id that NotificationWorker1 and NotificationWorker2 post to,
 * and tapping it opens MainActivity.
 */
package com.telrania.freevpn.alarms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.privetro.vpn.TextLocale2
import com.telrania.freevpn.MainActivity
import com.telrania.freevpn.R

class AlarmReceiver4 : BroadcastReceiver() {
    /**
     * onReceive assigns this before createNotification runs; because it is lateinit, any read
     * before that assignment throws.
     */
    lateinit var mContext:Context;
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("LOGI", "on ALARM RECEIVE 444")
        // A null intent or any other action does nothing. For "notif4" the context must be
        // non-null, because !! throws otherwise.
        when(intent?.action){
            "notif4" -> {
                mContext = context!!
                createNotification()
            }

        }
    }

    private fun createNotification(){

        val notifTitle = TextLocale2.title4;
        val notifContent = TextLocale2.content4;

        // Builds an android.resource URI from the package name and the raw resource id, a form
        // that both the channel and the builder accept as a sound.
        val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.applicationContext.packageName + "/" + R.raw.not2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creating an Audio Attribute
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val importance = NotificationManager.IMPORTANCE_HIGH;
            // Once "myLunarChannel1" exists, Android keeps the sound and vibration it was first
            // created with. Whichever of this receiver or the two workers creates the channel
            // first fixes them, even though this code asks for R.raw.not2 and the workers ask for
            // R.raw.notif_er.
            val mChannel = NotificationChannel("myLunarChannel1", "reminder notif", importance)

            mChannel.description = "Provides information reminder"

            mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET

            mChannel.enableVibration(true)

            mChannel.setShowBadge(false)

            mChannel.setSound(soundUri,audioAttributes);

            val notificationManager = mContext.getSystemService(NotificationManager::class.java)

            notificationManager.createNotificationChannel(mChannel)
        }
        Log.e("LOGI", "RECEIVE create channel")
        // On Android 8.0 and later the channel's sound and vibration apply and the builder's
        // setSound and setVibrate are ignored; on older versions the builder's values are used.
        var builder = NotificationCompat.Builder(mContext, "myLunarChannel1")
            .setContentTitle(notifTitle)
            .setContentText(notifContent)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setSmallIcon(R.mipmap.launcher_icon)

        var bm: BitmapDrawable = mContext.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable;
        builder.setLargeIcon(bm.bitmap)
        Log.e("LOGI", "RECEIVE builder")

        val intent = Intent(mContext, MainActivity::class.java)
        intent.putExtra("tag_notif", "notif1");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 444, the notification's id, keeps this apart from the other reminders'
        // PendingIntents, as extras are not compared. FLAG_CANCEL_CURRENT replaces this
        // reminder's earlier one.
        builder.setContentIntent(PendingIntent.getActivity(mContext, 444, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        Log.e("LOGI", "RECEIVE create intent")
        val notification = builder.build();

        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting with id 444 replaces an earlier notification with that id that is still shown,
        // so repeated broadcasts leave only one entry.
        notificationManager.notify(444, notification)
        Log.e("LOGI", "RECEIVE notify")

    }
}
