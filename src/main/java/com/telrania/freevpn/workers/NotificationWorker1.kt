/*
 * Posts a daily reminder once inside the window from h:m to the end of that hour, then keeps
 * itself scheduled through WorkManager. doWork calls sendNotification, which checks the clock and
 * a flag plus a timestamp in the "notificator" preferences before posting notification 111. It
 * then calls restart, which clears the flag outside the window, works out the delay to the next
 * h:m and appends a new one-time request for this worker to the unique chain
 * "workerNotification1". NotificationWorker2 shares the same preferences file but uses its own
 * keys.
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

class NotificationWorker1(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {



    /**
     * Posting comes before rescheduling. apply() updates the in-memory preferences at once, so
     * restart sees the flag already set and does not post a second time. If sendNotification
     * throws, restart is never reached and no next run is queued.
     */
    override fun doWork(): Result {
        sendNotification(applicationContext);
        Log.e("LOGI", "do WORK 111")
        restart(applicationContext);

        return Result.success()
    }

    override fun onStopped() {
        super.onStopped()
    }
    companion object {
        private val LAST_NOTIFICATION_DATE="last_notification_date_1";
        /**
         * One day in milliseconds, which is 86,400,000. Half of it, twelve hours, is the longest a
         * stored flag may age and still count as sent.
         */
        private val NOTIFICATION_PERIOD:Long= 1440L*60L*1000L;
        private val SP_NAME = "notificator";
        /**
         * Set to true when the reminder is posted and cleared by restart when it runs outside the
         * window. A flag set over half a day ago is from an earlier day's window and reads as
         * cleared. This allows at most one post per window.
         */
        private val IS_SEND_NOTIF = "is_send_notif_1";


        /**
         * h and m set both the window (09:05 to 09:59 with these values) and the time restart aims
         * for. Both methods read them on every call, so a change takes effect at the next run.
         */
        var h:Int = 9;
        var m:Int = 5
        var dayMilliseconds:Int = 1440*60*1000;

        fun sendNotification(context: Context){
            Log.e("LOGI", "Send notif 111")
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            val lastDate = prefs.getLong(LAST_NOTIFICATION_DATE, -1L)
            // This is false when no date is stored, because the default -1 makes the difference
            // far larger than twelve hours.
            val isSendNotif = prefs.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastDate < NOTIFICATION_PERIOD / 2
            val current_date = Date().time
            val calendar = Calendar.getInstance()
            val hours = calendar.get(Calendar.HOUR_OF_DAY)
            val minutes = calendar.get(Calendar.MINUTE)
            // For example, at 09:30 with the flag cleared this posts, while at 10:00 it does
            // nothing and leaves restart to clear the flag.
            if (hours == h && minutes >= m && minutes <= 59) {

                if(isSendNotif==false) {
                    // The date and flag are written before the notification is built, so this
                    // window counts as done even if a later step throws.
                    prefs.edit().putLong(LAST_NOTIFICATION_DATE, current_date).apply()
                    prefs.edit().putBoolean(IS_SEND_NOTIF, true).apply()

                    val notifTitle = TextLocale2.title1;
                    val notifContent = TextLocale2.content1;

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
                    // The priority, sound and vibration set here take effect only below Android
                    // 8.0; from 8.0 on, the shared channel's settings apply.
                    var builder = NotificationCompat.Builder(context, "myLunarChannel1")
                        .setContentTitle(notifTitle)
                        .setContentText(notifContent)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setGroup("worker_group_1")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setSmallIcon(R.mipmap.launcher_icon)

                    var bm: BitmapDrawable =
                        context.resources.getDrawable(R.mipmap.launcher_icon) as BitmapDrawable;
                    builder.setLargeIcon(bm.bitmap)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(0x8000)
                    }
                    Log.e("LOGI", "RECEIVE builder")

                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("tag_notif", "notif1");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    builder.setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            111,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    )
                    Log.e("LOGI", "RECEIVE create intent")
                    val notification = builder.build();

                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Id 111 replaces this worker's earlier notification if it is still shown, and
                    // it matches the PendingIntent's request code.
                    notificationManager.notify(111, notification)
                    Log.e("LOGI", "RECEIVE notify")
                }

            }

        }

        /**
         * Runs at the end of every doWork and also posts if the window is open and nothing has
         * been sent yet, so it can be called on its own to start the cycle.
         */
        fun restart(context: Context){
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            val lastDate = prefs.getLong(LAST_NOTIFICATION_DATE, -1L)
            val isSendNotif = prefs.getBoolean(IS_SEND_NOTIF, false) && Date().time - lastDate < NOTIFICATION_PERIOD / 2


            val calendar = Calendar.getInstance()
            val hours = calendar.get(Calendar.HOUR_OF_DAY)
            val minutes = calendar.get(Calendar.MINUTE)
            if (hours == h && minutes >= m && minutes <= 59) {

                Log.e("LOGI", "111 isSendNotif "+isSendNotif)
                if(isSendNotif==false) {
                    sendNotification(context)
                }
            }else{
                prefs.edit().putBoolean(IS_SEND_NOTIF, false).apply()
            }

            val constraints = Constraints.Builder().build()

            var calendar_timer = Calendar.getInstance()
            // This set overload leaves seconds and milliseconds unchanged, so the target keeps the
            // current second; for example, a run at 10:00:42 aims for 09:05:42.
            calendar_timer.set(
                calendar_timer.get(Calendar.YEAR),
                calendar_timer.get(Calendar.MONTH),
                calendar_timer.get(Calendar.DAY_OF_MONTH),
                h,
                m
            )


            var dateNow = Calendar.getInstance()
            // Example: at 10:00, timeDiff is 55 minutes (3,300,000 ms), so the delay is 86,400,000
            // - 3,300,000 = 83,100,000 ms, about 23 h 5 min, which lands tomorrow at 09:05. At
            // 08:00, timeDiff is -3,900,000 ms and the delay is 65 minutes.
            var timeDiff:Long = dateNow.timeInMillis - calendar_timer.timeInMillis;
            // Delay until the next h:m, today or tomorrow
            var timeToPush:Long = if (timeDiff > 0) {
                (dayMilliseconds - (timeDiff))

            }else{
                Math.abs(timeDiff)
            };
            // A zero delay would run again at once, so exactly at h:m a full day is used instead.
            if(timeDiff==0L){
                timeToPush = NOTIFICATION_PERIOD;
            }
            Log.e("LOGI", "111 timeToPush "+timeToPush)

            val myWork1 =
                OneTimeWorkRequest.Builder(NotificationWorker1::class.java)
                    .setConstraints(constraints).setInitialDelay(timeToPush, TimeUnit.MILLISECONDS)
                    .build()


            // APPEND places the request behind the pending chain, which includes the run calling
            // this, so it starts after that run succeeds. Under APPEND, a failed or cancelled
            // predecessor makes the appended work fail or cancel as well.
            WorkManager.getInstance().enqueueUniqueWork("workerNotification1",
                ExistingWorkPolicy.APPEND,
                myWork1)
        }

    }
}
