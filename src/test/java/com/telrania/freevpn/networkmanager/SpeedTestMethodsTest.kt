/*
 * Robolectric tests of the speed-test methods, run against a local SpeedTestServer. Each test
 * starts the server, clears NetworkManager's stored instance by reflection and opens a fresh
 * DartSide; tearDown closes the server. Most tests call findHost first. The checks then read the
 * reply, the progress messages DartSide collected per channel, and the result fields
 * NetworkManager keeps.
 */
package com.telrania.freevpn.networkmanager

import host.DartSide
import host.SpeedTestServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** findHost, checkPing, checkDownload and checkUpload through lunar/vpn, on the speed-test stand-in. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestMethodsTest {
    private lateinit var server: SpeedTestServer
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        server = SpeedTestServer.start()
        // NetworkManager is a process-wide singleton: start each test with no host found yet.
        NetworkManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        dart = DartSide.open(null)
    }

    @After
    fun tearDown() = server.close()

    private fun rate(reply: DartSide.Reply): Double {
        assertEquals("success", reply.kind)
        // Rates come back as text with a comma decimal separator, as in "0,00", so the comma
        // becomes a dot before parsing.
        return (reply.value as String).replace(',', '.').toDouble()
    }

    @Test
    fun findHostWithoutTheServiceAndChecksBeforeAnyHostErrorWithTheirCodes() {
        // With the service closed, findHost fails. Each later check then errors with its own code
        // from 0 to 3, and the kept results stay at their defaults.
        server.close()
        assertEquals("error 0", dart.call("findHost", null).toString())
        assertEquals("error 1", dart.call("checkPing", null).toString())
        assertEquals("error 2", dart.call("checkDownload", null).toString())
        assertEquals("error 3", dart.call("checkUpload", null).toString())
        val manager = NetworkManager.getInstance()
        assertEquals(listOf("", "0", "0,00", "0,00"), listOf(manager.hostName, manager.pingResult, manager.downloadResult, manager.uploadResult))
    }

    @Test
    fun findHostRepliesTheListedServerNearestTheClient() {
        // The client is in Paris; Brussels (264 km) is listed between Madrid (1053 km) and London (344 km).
        val reply = dart.call("findHost", null)
        // Expected reply text: "Host: ", the name, two spaces, the distance, then "km"; the
        // distance may use a decimal comma.
        val host = Regex("Host: (\\w+)  ([\\d.,]+)km").matchEntire(reply.value as String)!!
        assertEquals("Brussels", host.groupValues[1])
        // A 0.5 km margin absorbs rounding in the printed distance.
        assertEquals(264.3, host.groupValues[2].replace(',', '.').toDouble(), 0.5)
        assertEquals(reply.value, NetworkManager.getInstance().hostName)
    }

    @Test
    fun checkPingSendsProgressAndRepliesTheAverage() {
        dart.call("findHost", null)
        val reply = dart.call("checkPing", null)
        // At least 0, not above 0: a local ping can round to zero.
        assertTrue(rate(reply) >= 0)
        assertTrue(dart.received["pingCh"]!!.isNotEmpty())
        assertEquals(reply.value, NetworkManager.getInstance().pingResult)
    }

    /** Checks a rate above 0, every 70th progress on channel, and the result NetworkManager keeps. */
    private fun checkTransfer(method: String, channel: String, progressCount: () -> Int, result: () -> String) {
        dart.call("findHost", null)
        val reply = dart.call(method, null)
        assertTrue(rate(reply) > 0)
        assertTrue(dart.received[channel]!!.isNotEmpty())
        // Integer division: with 150 progress events, 150 / 70 = 2 forwarded messages are
        // expected, one at the 70th and one at the 140th.
        assertEquals(progressCount() / 70, dart.received[channel]!!.size)
        assertEquals(reply.value, result())
    }

    @Test
    fun checkDownloadForwardsEvery70thProgressAndRepliesTheRate() =
        checkTransfer("checkDownload", "downloadCh", { dart.activity.countDownload }) { NetworkManager.getInstance().downloadResult }

    @Test
    fun checkUploadForwardsEvery70thProgressAndRepliesTheRate() {
        checkTransfer("checkUpload", "uploadCh", { dart.activity.countUpload }) { NetworkManager.getInstance().uploadResult }
        // The server must have received uploaded bytes, not just the app reporting a rate.
        assertTrue(server.uploaded.get() > 0)
    }
}
