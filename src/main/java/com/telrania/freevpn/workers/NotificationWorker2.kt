/*
 * Works like NotificationWorker1 but with a fixed window from 11:50 to 12:49 and its own
 * preference keys, notification id 222 and unique chain "workerNotification2". doWork calls
 * sendNotification, which posts only inside the window and only when no flag younger than twelve
 * hours is set, and then restart, which resets the flag outside the window and queues the next run
 * for 11:50. The window test appears in both methods and 11:50 appears again in restart, so all
 * three must change together.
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
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.privetro.vpn.TextLocale2
import com.telrania.freevpn.MainActivity
import com.telrania.freevpn.R
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class NotificationWorker2(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {



    /**
     * restart reads the flag after sendNotification has stored it with apply(), so one run posts
     * at most once. An exception thrown while posting skips restart and queues no next run.
     */
    override fun doWork(): Result {
        sendNotification(applicationContext);
        Log.e("LOGI", "do WORK 222")
        restart(applicationContext);

        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }
    companion object {
        private val LAST_NOTIFICATION_DATE="last_notification_date_2";
        /**
         * 86,400,000 ms, one day. It serves as the fallback delay, and half of it is the longest a
         * sent flag may age.
         */
        private val NOTIFICATION_PERIOD:Long= 1440L*60L*1000L;
        private val SP_NAME = "notificator";
        /**
         * Set to true on posting and cleared by restart when it runs outside the window, which
         * allows one post per window. Set over half a day ago, it is an earlier day's and reads as
         * cleared.
         */
        private val IS_SEND_NOTIF = "is_send_notif_2";


        /**
         * The same day length as an Int, which is well below Int's maximum; subtracting the Long
         * timeDiff yields a Long.
         */
        var dayMilliseconds:Int = 1440*60*1000;

        fun sendNotification(context: Context){
            Log.e("LOGI", "Send notif 222")
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            val lastDate = prefs.getLong(LAST_NOTIFICATION_DATE, -1L)
            val isSendNotif = prefs.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastDate < NOTIFICATION_PERIOD / 2
            val current_date = Date().time
            val calendar = Calendar.getInstance()
            val hours = calendar.get(Calendar.HOUR_OF_DAY)
            val minutes = calendar.get(Calendar.MINUTE)
            // The window spans the hour boundary, hence the two-part test: 11:50 to 11:59, or
            // 12:00 to 12:49. For example, 12:30 passes and 12:50 fails.
            if (hours == 11 && minutes >= 50 && minutes <= 59 || hours == 12 && minutes >= 0 && minutes <= 49) {
                if(isSendNotif==false) {
                    // The flag is stored before the notification is built, so a failure later in
                    // this block still uses up this window.
                    prefs.edit().putLong(LAST_NOTIFICATION_DATE, current_date).apply()
                    prefs.edit().putBoolean(IS_SEND_NOTIF, true).apply()

                    val notifTitle = TextLocale2.title2;
                    val notifContent = TextLocale2.content2;

                    val soundUri = Uri.parse(
                        ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.applicationContext.packageName + "/" + R.raw.notif_er
                    );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        //Creating an Audio Attribute
                        val audioAttributes = AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()

                        val importance = NotificationManager.IMPORTANCE_MAX;
                        val mChannel = NotificationChannel(
                            "myLunarChannel1",
                            "reminder notif",
                            importance
                        )

                        mChannel.description = "Provides information reminder"

                        mChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET

                        mChannel.enableVibration(true)

                        mChannel.setShowBadge(false)

                        mChannel.setSound(soundUri, audioAttributes);

                        val notificationManager =
                            context.getSystemService(NotificationManager::class.java)

                        notificationManager.createNotificationChannel(mChannel)
                    }
                    Log.e("LOGI", "RECEIVE create channel")
                    // Below Android 8.0 this priority, sound and vibration take effect; from 8.0
                    // on, the shared channel's first settings govern.
                    var builder = NotificationCompat.Builder(context, "myLunarChannel1")
                        .setContentTitle(notifTitle)
                        .setContentText(notifContent)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setGroup("worker_group_2")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setSmallIcon(R.mipmap.launcher_icon)

                    var bm: BitmapDrawable =
                        context.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable;
                    builder.setLargeIcon(bm.bitmap)
                    Log.e("LOGI", "RECEIVE builder")

                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("tag_notif", "notif1");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    builder.setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            222,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    )
                    Log.e("LOGI", "RECEIVE create intent")
                    val notification = builder.build();

                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Id 222 replaces this worker's own earlier notification without touching ids
                    // 111 or 444.
                    notificationManager.notify(222, notification)
                    Log.e("LOGI", "RECEIVE notify")
                }

            }

        }

        /**
         * Besides rescheduling, this posts when the window is open and the flag is not set, so a
         * first call made outside doWork can both post and start the daily chain.
         */
        fun restart(context: Context){
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            val lastDate = prefs.getLong(LAST_NOTIFICATION_DATE, -1L)
            val isSendNotif = prefs.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastDate < NOTIFICATION_PERIOD / 2

            val calendar = Calendar.getInstance()
            val hours = calendar.get(Calendar.HOUR_OF_DAY)
            val minutes = calendar.get(Calendar.MINUTE)
            if (hours == 11 && minutes >= 50 && minutes <= 59 || hours == 12 && minutes >= 0 && minutes <= 49) {

                Log.e("LOGI", "222 isSendNotif "+isSendNotif)
                if(isSendNotif==false) {
                    sendNotification(context)
                }
            }else{
                prefs.edit().putBoolean(IS_SEND_NOTIF, false).apply()
            }

            val constraints = Constraints.Builder().build()

            var calendar_timer = Calendar.getInstance()
            // Only the hour and minute change; seconds and milliseconds keep the current values. A
            // run at 11:50:30 therefore sets the next target to 11:50:30 tomorrow, still inside
            // the window.
            calendar_timer.set(
                calendar_timer.get(Calendar.YEAR),
                calendar_timer.get(Calendar.MONTH),
                calendar_timer.get(Calendar.DAY_OF_MONTH),
                11,
                50
            )


            var dateNow = Calendar.getInstance()
            // Example: at 13:00, timeDiff is 4,200,000 ms, so the delay is 86,400,000 - 4,200,000
            // = 82,200,000 ms, about 22 h 50 min, landing at tomorrow's 11:50. At 06:00, timeDiff
            // is -21,000,000 ms, which gives a delay of 5 h 50 min.
            var timeDiff:Long = dateNow.timeInMillis - calendar_timer.timeInMillis;
            // Delay until the next 11:50, today or tomorrow
            var timeToPush:Long = if (timeDiff > 0) {
                (dayMilliseconds - (timeDiff))

            }else{
                Math.abs(timeDiff)
            };
            // A zero difference would make the next run start immediately, so a full day is used
            // instead.
            if(timeDiff==0L){
                timeToPush = NOTIFICATION_PERIOD;
            }
            Log.e("LOGI", "222 timeToPush "+timeToPush)

            val myWork1 =
                OneTimeWorkRequest.Builder(NotificationWorker2::class.java)
                    .setConstraints(constraints).setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                    .build()


            // APPEND chains the request after the currently running request, so it starts once
            // that one finishes successfully. If a predecessor fails or is cancelled, the appended
            // request shares that outcome and the daily cycle stops.
            WorkManager.getInstance().enqueueUniqueWork("workerNotification2",
                ExistingWorkPolicy.APPEND,
                myWork1)
        }

    }
}
