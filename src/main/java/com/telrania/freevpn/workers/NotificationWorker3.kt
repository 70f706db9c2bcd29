/*
 * Sends a once-a-day reminder notification during a fixed window, 17:55 to 18:54 local time, and
 * keeps a WorkManager job rescheduled for the next 17:55. Each run of the worker calls
 * sendNotification and then restart. restart may also send if it runs inside the window, and it
 * then enqueues the next one-time request. Both methods read the same two preferences, a last-send
 * time and a sent flag. They treat the reminder as already sent only when the flag is set and that
 * send is under twelve hours old, so a single window never notifies twice.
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
 * Each run of this worker delivers today's reminder if it is due and then chains the next run.
 * doWork always returns success, so WorkManager has no failed run to retry.
 */
class NotificationWorker3(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        // Sending comes before restart, so the flag it stores is already set when restart reads
        // it, and restart does not post a second time. apply updates the in-memory preferences
        // immediately.
        sendNotification(applicationContext)
        Log.e("LOGI", "do WORK 333")
        restart(applicationContext)
        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }

    companion object {
        /**
         * Preference file shared with NotificationWorker4. The keys below end in _3 so the two
         * workers keep separate states.
         */
        private val SP_NAME = "notificator"
        private val LAST_NOTIFICATION_DATE = "last_notification_date_3"
        private val IS_SEND_NOTIF = "is_send_notif_3"
        /**
         * Half of this, twelve hours, is the age after which a stored sent flag no longer counts.
         */
        private val NOTIFICATION_PERIOD = 24*60*60*1000L //24 hours
        /**
         * This is an Int. Subtracting the Long timeDiff from it gives a Long delay.
         */
        var dayMilliseconds: Int =24*60*60*1000

        /**
         * Besides doWork, any caller may run this. Each call enqueues one more request on the
         * unique chain.
         */
        public fun restart(context: Context) {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val lastNotifTime = sp.getLong(LAST_NOTIFICATION_DATE, -1)
            // This is the same test as in sendNotification. It is true only when the flag is set
            // and the last send is less than twelve hours old.
            var isSendNotif = sp.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastNotifTime < NOTIFICATION_PERIOD / 2
            val c: Calendar = Calendar.getInstance()
            var hour = c.get(Calendar.HOUR_OF_DAY)
            var minutes =c.get(Calendar.MINUTE)
            // The window runs from 17:55 through 18:54 inclusive. && binds tighter than ||, so
            // each hour's minute range is tested on its own.
            if(hour==17 && minutes>=55&&minutes<=59 || hour==18&&minutes>=0&&minutes<=54) {
                Log.e("LOGI", "333 isSendNotif " + isSendNotif)
                if (!isSendNotif) sendNotification(context)
            } else {
                // The flag is written back to false only here, when restart runs outside the
                // window. A flag set over half a day ago is read as false, being an earlier day's.
                sp.edit().putBoolean(IS_SEND_NOTIF, false).apply()
            }
            val constraints = Constraints.Builder()
                .build()
            var  futureTm = Calendar.getInstance()
            // Only the year through the minute are set. Seconds and milliseconds keep their
            // current values, so the target is 17:55 plus the present second offset.
            futureTm.set(futureTm.get(Calendar.YEAR), futureTm.get(Calendar.MONTH), futureTm.get(Calendar.DAY_OF_MONTH), 17, 55)
            val mNow = Calendar.getInstance()
            val timeDiff = mNow.timeInMillis - futureTm.timeInMillis
            // At 20:00 timeDiff is 7,500,000 ms, so the delay is 86,400,000 − 7,500,000 =
            // 78,900,000 ms (21 h 55 min). At 10:00 it is −28,500,000, so the delay is 28,500,000
            // ms.
            var timeToPush = if(timeDiff >0) (dayMilliseconds - timeDiff) else (Math.abs(timeDiff))
            // A zero difference would give a zero delay and an immediate rerun, so a full day is
            // used instead.
            if(timeDiff ==0L) timeToPush = NOTIFICATION_PERIOD
            Log.e("LOGI", "333 timeToPush $timeToPush")

            val sendNotificationWorkRequest =
                OneTimeWorkRequestBuilder<NotificationWorker3>()
                    .setConstraints(constraints)
                    .setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                    .build()
            val workManager = WorkManager.getInstance()
            // APPEND queues this request behind any unfinished work named workerNotification3. A
            // call made from a running doWork therefore starts only after that run ends.
            workManager.enqueueUniqueWork("workerNotification3", ExistingWorkPolicy.APPEND, sendNotificationWorkRequest)
        }
        /**
         * Posts the reminder only inside the window, and only if it has not already been sent.
         * Otherwise the method does nothing.
         */
        public fun sendNotification(context: Context) {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val lastNotifTime = sp.getLong(LAST_NOTIFICATION_DATE, -1)
            var isSendNotif = sp.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastNotifTime < NOTIFICATION_PERIOD / 2
            val now = Date().time
            val c: Calendar = Calendar.getInstance()
            var hour = c.get(Calendar.HOUR_OF_DAY)
            var minutes =c.get(Calendar.MINUTE)
            val isSend = hour==17 && minutes>=55&&minutes<=59 || hour == 18 && minutes >= 0 && minutes <= 54
            if (isSend && !isSendNotif) {
                // Both values are stored before posting. A later call in the same window then sees
                // the reminder as sent, even if building the notification throws.
                sp.edit().putLong(LAST_NOTIFICATION_DATE, now).apply()
                sp.edit().putBoolean(IS_SEND_NOTIF, true).apply()
                val titleNotif = TextLocale2.title3
                val contentNotif = TextLocale2.content3
                // This android.resource URI names the raw sound by its resource id. Both the
                // channel and the builder use it.
                val soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.applicationContext.packageName + "/" + R.raw.notif_er)
                //notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val description = "Provides information reminder"
                    val importance = NotificationManager.IMPORTANCE_MAX
                    // Channels exist only from Android O. NotificationWorker4 registers this same
                    // id. On older versions, the builder's own sound, priority and vibration
                    // settings apply.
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

                // The vibration pattern alternates wait and vibrate times: wait 1 s, vibrate 1 s,
                // pause 1 s, vibrate 1 s, pause 1 s.
                val builder =
                    NotificationCompat.Builder(context, "myLunarChannel1")
            .setContentTitle(titleNotif)
            .setContentText(contentNotif)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setGroup("worker_group_3")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVibrate(
                longArrayOf(1_000L, 1_000, 1_000, 1_000, 1_000)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSmallIcon(R.mipmap.launcher_icon)
                    .setLargeIcon((context.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable).bitmap)
                Log.e("LOGI", "RECEIVE builder")

                val notifyIntent = Intent(context, MainActivity::class.java)
                // MainActivity receives the extra tag_notif set to notif1, the same value
                // NotificationWorker4 sends.
                notifyIntent.putExtra("tag_notif", "notif1")
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this intent and
                // request code 333, the notification's id, before creating a new one.
                val notifyPendingIntent = PendingIntent.getActivity(
                    context, 333, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT
                )

                builder.setContentIntent(notifyPendingIntent)
                Log.e("LOGI", "RECEIVE create intent")

                val n = builder.build()
                // Because the id is fixed, posting again replaces an earlier reminder from this
                // worker instead of adding a second one.
                val notificationId = 333
                val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.notify(notificationId, n)
                Log.e("LOGI", "RECEIVE notify")
            }
        }
    }
}
