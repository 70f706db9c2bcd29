/*
 * These are Robolectric tests for the daily notifications. They cover the locale texts set from
 * Dart, four daily alarms whose receivers post the texts, and four workers that post at most once
 * a day inside a time window and re-enqueue themselves. They also cover the boot and screen-off
 * broadcasts that re-arm the work. The time of day is moved by replacing the default time zone, so
 * the real clock never changes. WorkManager state is read through the unique work names
 * workerNotification1 to workerNotification4 and their stored initial delays.
 */
package com.telrania.freevpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.privetro.vpn.TextLocale2
import com.telrania.freevpn.alarms.AlarmReceiver1
import com.telrania.freevpn.alarms.AlarmReceiver2
import com.telrania.freevpn.alarms.AlarmReceiver3
import com.telrania.freevpn.alarms.AlarmReceiver4
import com.telrania.freevpn.workers.NotificationWorker1
import com.telrania.freevpn.workers.NotificationWorker2
import com.telrania.freevpn.workers.NotificationWorker3
import com.telrania.freevpn.workers.NotificationWorker4
import host.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.concurrent.thread

/** Locale texts, alarms, the four workers, stopWorkers, the boot receiver and the screen on/off receiver. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)
    /**
     * Saved because setLocalTime replaces the process-wide default zone; restoreZone puts it back
     * after each test.
     */
    private val defaultZone = TimeZone.getDefault()
    /**
     * The keys are the ones setLocaleText reads, and the short values make each notification's
     * title/text easy to match.
     */
    private val texts = hashMapOf(
        "title1" to "T1", "content1" to "C1", "title2" to "T2", "content2" to "C2",
        "title3" to "T3", "content3" to "C3", "title4" to "T4", "content4" to "C4",
    )

    /** A worker's send and restart, its notification id, its time h:m and times inside and outside its window. */
    private class Worker(val send: (Context) -> Unit, val restart: (Context) -> Unit, val id: Int, val hm: Int, val inside: Int, val outside: Int)

    /**
     * Ids are 111 times the worker number, and hm is the run time in minutes after midnight, so
     * worker 1 runs at 9:05. The window values are what the tests assert: worker 1 posts at 9:58
     * but not 10:00, worker 2 at 12:48 but not 12:50, worker 3 at 17:56 but not 17:54, and worker
     * 4 at 21:06 but not 21:04.
     */
    private val workers = listOf(
        Worker(NotificationWorker1::sendNotification, NotificationWorker1::restart, 111, 9 * 60 + 5, 9 * 60 + 58, 10 * 60),
        Worker(NotificationWorker2::sendNotification, NotificationWorker2::restart, 222, 11 * 60 + 50, 12 * 60 + 48, 12 * 60 + 50),
        Worker(NotificationWorker3::sendNotification, NotificationWorker3::restart, 333, 17 * 60 + 55, 17 * 60 + 56, 17 * 60 + 54),
        Worker(NotificationWorker4::sendNotification, NotificationWorker4::restart, 444, 21 * 60 + 5, 21 * 60 + 6, 21 * 60 + 4),
    )

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    /** Moves the local time of day to minutes after midnight (plus the seconds of now) by the time zone. */
    private fun setLocalTime(minutes: Int) {
        val day = 24 * 60 * 60 * 1000L
        // Milliseconds since midnight UTC, ignoring the date.
        val now = System.currentTimeMillis() % day
        // This is the offset that takes the current UTC minute to the wanted local minute, brought
        // into 0..day. The seconds are kept, so local time reads minutes plus the current seconds.
        // For example, at 23:30:15 UTC, 9:58 (598) gives floorMod(35,880,000 − 84,600,000) =
        // 37,680,000, which is +10:28, and local time reads 9:58:15.
        val offset = Math.floorMod(minutes * 60_000L - (now - now % 60_000), day)
        // Offsets over 12 hours are taken a day back so the zone stays within ±12 h. At 02:00 UTC,
        // 21:05 gives +19:05, which is used as −4:55.
        TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "test"))
    }

    /**
     * Blocks on the future; an unknown name gives an empty list.
     */
    private fun works(name: String) = WorkManager.getInstance().getWorkInfosForUniqueWork(name).get()

    private fun delays(name: String): List<Long> {
        var delays = listOf<Long>()
        // Room refuses queries on the main thread, which the test thread is.
        thread {
            val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
            // Sorted so the shortest delay comes first. Each work's spec is assumed to exist.
            delays = works(name).map { specs.getWorkSpec(it.id.toString())!!.initialDelay }.sorted()
        }.join()
        return delays
    }

    /**
     * Gives title/text, the form the tests compare.
     */
    private fun Notification.text() = "${extras.getCharSequence(Notification.EXTRA_TITLE)}/${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    @Test
    fun setLocaleTextStoresTheTextsAndRestartsTheWorkers() {
        DartSide.open(null).call("setLocaleText", texts)
        assertEquals(listOf("T1", "C1", "T2", "C2", "T3", "C3", "T4", "C4"), listOf(
            TextLocale2.title1, TextLocale2.content1, TextLocale2.title2, TextLocale2.content2,
            TextLocale2.title3, TextLocale2.content3, TextLocale2.title4, TextLocale2.content4))
        for (i in 1..4) {
            // Storing the texts leaves exactly one work queued under each name.
            assertEquals(1, works("workerNotification$i").size)
        }
    }

    @Test
    fun alarmsPostTheLocaleTextsAndATapOpensMainActivity() {
        val dart = DartSide.open(null)
        dart.call("setLocaleText", texts)
        // Clears anything posted so far, so each check below sees only the alarm's own post.
        manager.cancelAll()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (i in 1..4) {
            dart.call("setAlarms$i", null)
            // Exactly one scheduled alarm must target receiver i, and it repeats daily.
            val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component!!.className.endsWith("AlarmReceiver$i") }
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
            alarms.fireAlarm(alarm)
            DartSide.idle()
            // Receiver i posts id 111 × i with title Ti and text Ci.
            assertEquals("T$i/C$i", notifications.getNotification(111 * i).text())
        }
        tapEachOpensMainActivity(listOf(111, 222, 333, 444))

        manager.cancelAll()
        for (receiver in listOf(AlarmReceiver1(), AlarmReceiver2(), AlarmReceiver3(), AlarmReceiver4())) {
            // An intent with another action makes no receiver post.
            receiver.onReceive(app, Intent("other"))
        }
        assertEquals(0, notifications.size())
    }

    /** Taps each notification in turn: every one still shown opens MainActivity with tag_notif. */
    private fun tapEachOpensMainActivity(ids: List<Int>) {
        for (id in ids) {
            // Sending the tap intent records the started activity, whose launch intent is then
            // opened to read the tag back.
            notifications.getNotification(id).contentIntent.send()
            val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals("success notif1", DartSide.open(opened).call("getExtraIntentData", null).toString())
        }
    }

    @Test
    fun workersPostOnceInsideTheirWindowAndAgainTheNextDay() {
        // The workers keep the time of their last post here, under last_notification_date_1 to
        // last_notification_date_4.
        val prefs = app.getSharedPreferences("notificator", Context.MODE_PRIVATE)
        for ((n, worker) in workers.withIndex()) {
            setLocalTime(worker.inside)
            worker.send(app)
            assertNotNull(notifications.getNotification(worker.id))
            manager.cancel(worker.id)
            // A second send on the same day posts nothing, and neither does the restart after it.
            worker.send(app)
            worker.restart(app)
            assertNull(notifications.getNotification(worker.id))
            // The day's post moves a day back, as when the next day's run comes.
            val sent = "last_notification_date_${n + 1}"
            prefs.edit().putLong(sent, prefs.getLong(sent, 0) - 24 * 60 * 60 * 1000L).commit()
            // Once the stored post is a day earlier, restart inside the window posts again.
            worker.restart(app)
            assertNotNull(notifications.getNotification(worker.id))
        }
        tapEachOpensMainActivity(workers.map { it.id })
    }

    @Test
    fun outsideTheirWindowWorkersPostNothingAndRestartClearsTheFlag() {
        for (worker in workers) {
            setLocalTime(worker.inside)
            worker.send(app)
            // Cleared so that the null check below tests only the send made outside the window.
            manager.cancelAll()
            setLocalTime(worker.outside)
            worker.send(app)
            assertNull(notifications.getNotification(worker.id))
            // A restart outside the window clears the day's mark, so the send back inside the
            // window posts again on the same day.
            worker.restart(app)
            setLocalTime(worker.inside)
            worker.send(app)
            assertNotNull(notifications.getNotification(worker.id))
        }
    }

    @Test
    fun restartEnqueuesTheNextRunForItsTime() {
        for ((n, worker) in workers.withIndex()) {
            // An hour before hm, the next run is one hour away. At 90 minutes after hm, it is the
            // next day's hm, 1350 minutes away.
            setLocalTime(worker.hm - 60)
            worker.restart(app)
            setLocalTime(worker.hm + 90)
            worker.restart(app)
            val delays = delays("workerNotification${n + 1}")
            // One minute of slack covers the seconds that setLocalTime keeps.
            assertEquals(60 * 60_000.0, delays[0].toDouble(), 60_000.0)
            assertEquals((24 * 60 - 90) * 60_000.0, delays[1].toDouble(), 60_000.0)
        }
    }

    @Test
    fun doWorkPostsInsideTheWindowAndSchedulesTheNextRun() {
        setLocalTime(workers[0].inside)
        val request = OneTimeWorkRequest.from(NotificationWorker1::class.java)
        WorkManager.getInstance().enqueue(request)
        // Runs the worker through WorkManager itself rather than calling its functions directly.
        DartSide.idleUntil { WorkManager.getInstance().getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
        assertNotNull(notifications.getNotification(111))
        // doWork leaves one next run queued under worker 1's name.
        assertEquals(1, works("workerNotification1").size)
    }

    @Test
    fun stopWorkersCancelsTheFourWorks() {
        val dart = DartSide.open(null)
        dart.call("setLocaleText", texts)
        dart.call("stopWorkers", null)
        for (i in 1..4) {
            // single also checks that each name holds exactly one work.
            assertEquals(WorkInfo.State.CANCELLED, works("workerNotification$i").single().state)
        }
    }

    @Test
    fun bootReArmsTheWorkersAndItsAlarms() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        DartSide.idle()
        // The boot broadcast leaves one work under each name.
        for (i in 1..4) {
            assertEquals(1, works("workerNotification$i").size)
        }
        val receiver = BootReceiver()
        receiver.onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        receiver.setAlarms1()
        receiver.setAlarms2()
        receiver.setAlarms3()
        receiver.setAlarms4()
        val targets = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.component!!.shortClassName }
        // Exactly four alarms remain, one per receiver, after all the arming above.
        assertEquals(listOf(1, 2, 3, 4).map { ".alarms.AlarmReceiver$it" }, targets.sorted())
    }

    @Test
    fun screenOffReArmsTheFourWorkers() {
        for (i in 1..4) {
            // No work exists before the broadcast, so the counts below come from the broadcast
            // alone.
            assertTrue(works("workerNotification$i").isEmpty())
        }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        DartSide.idle()
        for (i in 1..4) {
            assertEquals(1, works("workerNotification$i").size)
        }
    }
}
