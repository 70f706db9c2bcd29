/*
 * Posts a daily reminder between 21:05 and 21:59 local time and keeps a one-time WorkManager
 * request scheduled for the next 21:05. A worker run sends first, then calls restart, which sends
 * again only if it is inside the window and the reminder is not yet marked, and then appends the
 * following request. The sent flag and the last-send time are stored under _4 keys in the
 * preferences file also used by NotificationWorker3. The flag only counts while that send is less
 * than twelve hours old, which limits each evening to one notification.
 */
package com.telrania.freevpn.workers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.privetro.vpn.TextLocale2
import com.telrania.freevpn.MainActivity
import com.telrania.freevpn.R

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * One run delivers the evening reminder when due and schedules the next run. The result is always
 * success, so there are no retries.
 */
class NotificationWorker4(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        // sendNotification runs first. The flag it sets through apply is readable at once, which
        // stops restart from posting a duplicate.
        sendNotification(applicationContext)
        Log.e("LOGI", "do WORK 444")
        restart(applicationContext)
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }

    companion object {
        private val SP_NAME = "notificator"
        /**
         * The suffix _4 keeps these keys apart from NotificationWorker3's keys in the shared
         * notificator file.
         */
        private val LAST_NOTIFICATION_DATE = "last_notification_date_4"
        private val IS_SEND_NOTIF = "is_send_notif_4"
        /**
         * Twelve hours, half this period, is the age at which a stored sent flag is no longer
         * trusted.
         */
        private val NOTIFICATION_PERIOD = 24*60*60*1000L //24 hours
        var dayMilliseconds: Int =24*60*60*1000

        /**
         * doWork and any outside caller both reach this method, and each call adds one request to
         * the unique chain.
         */
        public fun restart(context: Context) {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val lastNotifTime = sp.getLong(LAST_NOTIFICATION_DATE, -1)
            // The reminder counts as already sent only if the flag is true and the last send was
            // under twelve hours ago.
            var isSendNotif = sp.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastNotifTime < NOTIFICATION_PERIOD / 2
            val c: Calendar = Calendar.getInstance()
            var hour = c.get(Calendar.HOUR_OF_DAY)
            var minutes =c.get(Calendar.MINUTE)
            // The window is 21:05 through 21:59 inclusive, 55 minutes, all within hour 21.
            if(hour==21 && minutes>=5&&minutes<=59) {
                Log.e("LOGI", "444 isSendNotif " + isSendNotif)
                if (!isSendNotif) sendNotification(context)
            } else {
                // This is the only place the flag is written back to false. A flag set over half a
                // day ago is read as false, being an earlier day's.
                sp.edit().putBoolean(IS_SEND_NOTIF, false).apply()
            }
            val constraints = Constraints.Builder()
                .build()
            var  futureTm = Calendar.getInstance()
            // Setting only the year to the minute leaves the current seconds and milliseconds in
            // place. The target is therefore 21:05 offset by the present second.
            futureTm.set(futureTm.get(Calendar.YEAR), futureTm.get(Calendar.MONTH), futureTm.get(Calendar.DAY_OF_MONTH), 21, 5)
            val mNow = Calendar.getInstance()
            val timeDiff = mNow.timeInMillis - futureTm.timeInMillis
            // At 23:00 timeDiff is 6,900,000 ms, giving 86,400,000 − 6,900,000 = 79,500,000 ms
            // (22 h 05 min). At 12:00 it is −32,700,000, so the delay is 32,700,000 ms (9 h 05
            // min).
            var timeToPush = if(timeDiff >0) (dayMilliseconds - timeDiff) else (Math.abs(timeDiff))
            // An exact zero difference would reschedule with no delay, so it waits a whole day
            // instead.
            if(timeDiff ==0L) timeToPush = NOTIFICATION_PERIOD
            Log.e("LOGI", "444 timeToPush $timeToPush")

            val sendNotificationWorkRequest =
                OneTimeWorkRequestBuilder<NotificationWorker4>()
                    .setConstraints(constraints)
                    .setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                    .build()
            val workManager = WorkManager.getInstance()
            // APPEND places this request after any unfinished workerNotification4 work. When
            // called from doWork, it runs after the current run completes.
            workManager.enqueueUniqueWork("workerNotification4", ExistingWorkPolicy.APPEND, sendNotificationWorkRequest)
        }
        /**
         * Does nothing outside the window or when the reminder is already marked as sent.
         */
        public fun sendNotification(context: Context) {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val lastNotifTime = sp.getLong(LAST_NOTIFICATION_DATE, -1)
            var isSendNotif = sp.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastNotifTime < NOTIFICATION_PERIOD / 2
            val now = Date().time
            val c: Calendar = Calendar.getInstance()
            var hour = c.get(Calendar.HOUR_OF_DAY)
            var minutes =c.get(Calendar.MINUTE)
            val isSend = hour==21 && minutes>=5&&minutes<=59
            if (isSend && !isSendNotif) {
                // Both values are recorded before anything is built or posted. A second call
                // within the window therefore finds the reminder marked as sent.
                sp.edit().putLong(LAST_NOTIFICATION_DATE, now).apply()
                sp.edit().putBoolean(IS_SEND_NOTIF, true).apply()
                val titleNotif = TextLocale2.title4
                val contentNotif = TextLocale2.content4
                // The raw sound is addressed by its resource id in an android.resource URI. The
                // channel and the builder both use it.
                val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.applicationContext.packageName + "/" + R.raw.notif_er)
                //notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val description = "Provides information reminder"
                    val importance = NotificationManager.IMPORTANCE_MAX
                    // This channel id is shared with NotificationWorker3. Before Android O, no
                    // channel is created and the builder's sound, priority and vibration are used
                    // instead.
                    val notificationChannel = NotificationChannel("myLunarChannel1", "reminder notif", importance)
                    notificationChannel.setDescription(description)
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)
                    notificationChannel.enableVibration(true)
                    notificationChannel.setShowBadge(false)
                    val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                    notificationChannel.setSound(soundUri, audioAttributes)
                    val notificationManager: NotificationManager =
                        context.getSystemService(NotificationManager::class.java)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                Log.e("LOGI", "RECEIVE create channel")

                // In the vibration pattern the values alternate between delay and vibration: 1 s
                // delay, 1 s on, 1 s off, 1 s on, 1 s off.
                val builder =
                    NotificationCompat.Builder(context, "myLunarChannel1")
            .setContentTitle(titleNotif)
            .setContentText(contentNotif)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setGroup("worker_group_4")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(
                longArrayOf(1_000L, 1_000, 1_000, 1_000, 1_000)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSmallIcon(R.mipmap.launcher_icon)
                    .setLargeIcon((context.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable).bitmap)
                Log.e("LOGI", "RECEIVE builder")

                val notifyIntent = Intent(context, MainActivity::class.java)
                // The extra carries the value notif1, identical to NotificationWorker3's, so
                // MainActivity gets the same tag from either reminder.
                notifyIntent.putExtra("tag_notif", "notif1")
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 444, the notification's id, with FLAG_CANCEL_CURRENT cancels only
                // this reminder's previous PendingIntent before a new one is made.
                val notifyPendingIntent = PendingIntent.getActivity(
                    context, 444, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT
                )

                builder.setContentIntent(notifyPendingIntent)
                Log.e("LOGI", "RECEIVE create intent")

                val n = builder.build()
                // Using a fixed id means a repeat post replaces this worker's earlier reminder.
                // NotificationWorker3 uses id 333, so the two reminders stay separate.
                val notificationId = 444
                val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.notify(notificationId, n)
                Log.e("LOGI", "RECEIVE notify")
            }
        }
    }
}
