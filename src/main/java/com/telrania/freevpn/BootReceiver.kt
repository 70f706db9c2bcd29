/*
 * Restarts four notification workers whenever this receiver gets a broadcast, using the context it
 * is handed. It also holds four methods that each schedule a wall-clock alarm repeating daily at
 * an hour and minute kept in fields. Each alarm goes to its own receiver class, with its own
 * action, "notifId" extra and request code. The four methods read mContext, which only onReceive
 * assigns, so they must run after onReceive.
 */
package com.telrania.freevpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telrania.freevpn.alarms.AlarmReceiver1
import com.telrania.freevpn.alarms.AlarmReceiver2
import com.telrania.freevpn.alarms.AlarmReceiver3
import com.telrania.freevpn.alarms.AlarmReceiver4
import com.telrania.freevpn.workers.NotificationWorker1
import com.telrania.freevpn.workers.NotificationWorker2
import com.telrania.freevpn.workers.NotificationWorker3
import com.telrania.freevpn.workers.NotificationWorker4
import java.util.Calendar

class BootReceiver: BroadcastReceiver() {
    /**
     * Each AlarmManager field is filled by its setAlarms method and used only through safe calls.
     * The matching lateinit PendingIntent is assigned in that same method just before use.
     */
    var alarmMgr1: AlarmManager?=null
    lateinit var alarmIntent1: PendingIntent
    var alarmMgr2: AlarmManager?=null
    lateinit var alarmIntent2: PendingIntent
    var alarmMgr3: AlarmManager?=null
    lateinit var alarmIntent3: PendingIntent
    var alarmMgr4: AlarmManager?=null
    lateinit var alarmIntent4: PendingIntent

    /**
     * Each hour/minute pair is a 24-hour local time read by its setAlarms method through
     * HOUR_OF_DAY and MINUTE. Editing a pair moves that alarm's daily trigger.
     */
    var hour1: Int=9
    var minute1: Int=5

    var hour2: Int=11
    var minute2: Int=50

    var hour3: Int=17
    var minute3: Int=55

    var hour4: Int=21
    var minute4: Int=5

    /**
     * Stays uninitialized until onReceive runs. A setAlarms call made earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext:Context
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("LOGI","BOOT RECEIVER")
        // The non-null assertion throws on a null context before any worker is restarted.
        mContext=context!!
        // Reschedule the notification workers after a reboot
        NotificationWorker1.restart(mContext)
        NotificationWorker2.restart(mContext)
        NotificationWorker3.restart(mContext)
        NotificationWorker4.restart(mContext)
    }

    /**
     * Worked example: at 10:00, today's 9:05 is already past, so the first trigger becomes 9:05
     * tomorrow. At 8:00 it stays 9:05 today.
     */
    fun setAlarms1(){
        Log.e("LOGI","set ALARMs 1")
        alarmMgr1 = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Only the hour and minute are replaced, so seconds and milliseconds keep the current
        // values. A time already past today moves to tomorrow, so that it does not fire at once.
        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour1)
            set(Calendar.MINUTE, minute1)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val intent = Intent(mContext, AlarmReceiver1::class.java).apply {
            putExtra("notifId", 111)
            action = "notif1"
        }
        // Request code 1 and the "notif1" action keep this PendingIntent distinct from the other
        // three. A later call with a matching intent replaces this alarm rather than adding a
        // second one.
        alarmIntent1 = PendingIntent.getBroadcast(mContext, 1, intent, 0)
        // RTC_WAKEUP uses wall-clock time and wakes the device. The alarm repeats daily.
        alarmMgr1?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent1
        )
    }
    /**
     * Same steps as setAlarms1, using hour2/minute2, AlarmReceiver2 and request code 2. At 12:00,
     * today's 11:50 is already past, so the first trigger is tomorrow.
     */
    fun setAlarms2(){
        Log.e("LOGI","set ALARMs 2")
        alarmMgr2 = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour2)
            set(Calendar.MINUTE, minute2)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val intent = Intent(mContext, AlarmReceiver2::class.java).apply {
            putExtra("notifId", 222)
            action = "notif2"
        }
        alarmIntent2 = PendingIntent.getBroadcast(mContext, 2, intent, 0)
        // The first trigger is the next 11:50, then daily.
        alarmMgr2?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent2
        )
    }
    /**
     * Same steps as setAlarms1, using hour3/minute3, AlarmReceiver3 and request code 3. At 17:55
     * exactly, timeInMillis is still at or before now, so the alarm moves to the next day.
     */
    fun setAlarms3(){
        Log.e("LOGI","set ALARMs 3")
        alarmMgr3 = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour3)
            set(Calendar.MINUTE, minute3)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val intent = Intent(mContext, AlarmReceiver3::class.java).apply {
            putExtra("notifId", 333)
            action = "notif3"
        }
        alarmIntent3 = PendingIntent.getBroadcast(mContext, 3, intent, 0)
        // The first trigger is the next 17:55, then daily.
        alarmMgr3?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent3
        )
    }
    /**
     * Same steps as setAlarms1, using hour4/minute4, AlarmReceiver4 and request code 4. Any time
     * before 21:05 keeps today's date.
     */
    fun setAlarms4(){
        Log.e("LOGI","set ALARMs 4")
        alarmMgr4 = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour4)
            set(Calendar.MINUTE, minute4)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        val intent = Intent(mContext, AlarmReceiver4::class.java).apply {
            putExtra("notifId", 444)
            action = "notif4"
        }
        alarmIntent4 = PendingIntent.getBroadcast(mContext, 4, intent, 0)
        // The first trigger is the next 21:05, then daily.
        alarmMgr4?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent4
        )
    }
}
