/*
 * Robolectric tests of NetworkManager's wifi, DHCP, wifi scan, P2P peer and subnet calls, and of
 * the traffic counters read through the Dart side's method calls. The two shadows in @Config cover
 * P2P behaviour Robolectric lacks: PeersShadow answers every peer request with one fixed device,
 * and ChannelShadow turns a channel's close into a no-op. All tests use the instance that
 * NetworkManager.getInstance returns. Callbacks record what they get in outcomes. Tests that wait
 * on the system send a broadcast and call DartSide.idle before they assert.
 */
package com.telrania.freevpn.networkmanager

import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowWifiP2pManager

/** Traffic counters and NetworkManager's wifi, DHCP, scans and device lists. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkManagerTest.PeersShadow::class, NetworkManagerTest.ChannelShadow::class])
class NetworkManagerTest {
    /** Robolectric keeps no P2P peers: the device's peers are played here. */
    @Implements(WifiP2pManager::class)
    class PeersShadow : ShadowWifiP2pManager() {
        @Implementation
        fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) {
            // scanDiscoveredDevices's test expects this address back in DeviceData.ip, so the two
            // must stay equal.
            val phone = WifiP2pDevice().apply { deviceName = "Phone"; deviceAddress = "02:00:00:00:00:01" }
            // The listener is answered at once, on the calling thread, with no service in between.
            listener.onPeersAvailable(WifiP2pDeviceList(arrayListOf(phone)))
        }
    }

    /** Robolectric's channels have no connection to the P2P service for close to end. */
    @Implements(WifiP2pManager.Channel::class)
    class ChannelShadow {
        @Implementation
        fun close() {}
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A shadow of the application's WifiManager, through which tests set connection info, DHCP
     * info, scan results and whether starting a scan succeeds.
     */
    private val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
    private val manager = NetworkManager.getInstance()
    /**
     * Callbacks append here: a result list on success, the exception's message on failure. Tests
     * compare the whole list, so an extra or missing callback call shows up.
     */
    private val outcomes = mutableListOf<Any>()

    private val scanCallback = object : NetworkManager.IScanWifiCallback {
        override fun onSuccess(list: List<ScanResult>) {
            outcomes.add(list)
        }

        override fun onFailure(ex: Exception) {
            // The !! means a failure without a message throws here. The scan tests compare this
            // text.
            outcomes.add(ex.message!!)
        }
    }

    @Test
    fun trafficCountersAsTextAndZeroWhereUnsupported() {
        // Replies print as their kind and value, for example "success 1234".
        val dart = DartSide.open(null)
        ShadowTrafficStats.setTotalRxBytes(1234)
        ShadowTrafficStats.setTotalTxBytes(5678)
        assertEquals("success 1234", dart.call("getTotalRxBytes", null).toString())
        assertEquals("success 5678", dart.call("getTotalTxBytes", null).toString())
        // -1 is TrafficStats' value where counting is unsupported. The replies below show it
        // reported as 0, not -1.
        ShadowTrafficStats.setTotalRxBytes(-1)
        ShadowTrafficStats.setTotalTxBytes(-1)
        assertEquals("success 0", dart.call("getTotalRxBytes", null).toString())
        assertEquals("success 0", dart.call("getTotalTxBytes", null).toString())
    }

    @Test
    fun wifiAndDhcpInfoAreTheDevices() {
        // WifiInfo quotes an SSID that decodes as UTF-8, so the check compares with info.ssid
        // rather than the bare "home".
        val info = WifiInfo.Builder().setSsid("home".toByteArray()).build()
        // assertSame below requires getDhcpInfoSync to return this very object, not an equal copy.
        val dhcp = DhcpInfo().apply { gateway = 0x0101A8C0 }
        wifi.setConnectionInfo(info)
        wifi.setDhcpInfo(dhcp)
        assertEquals(info.ssid, manager.getWifiInfoSync(app).ssid)
        assertSame(dhcp, manager.getDhcpInfoSync(app))
    }

    /** The system's word that a wifi scan has ended, with or without new results. */
    private fun broadcastScanResults(updated: Boolean) {
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated))
        // Called after every broadcast, so the receiver has run before the caller asserts.
        DartSide.idle()
    }

    @Test
    fun scanWifiGivesTheResultsOnlyWhenTheSystemReportsThemUpdated() {
        // The results come after the scan starts, so that Robolectric's wifi sends no broadcast of its own.
        manager.scanWifi(scanCallback, app)
        // Set only after the scan starts. The list the callback gets is the one present when the
        // updated broadcast arrives.
        wifi.setScanResults(listOf(ScanResult().apply { SSID = "home" }))
        broadcastScanResults(updated = true)
        // single() throws on zero or several outcomes, so this also checks that onSuccess ran
        // exactly once and onFailure never ran.
        assertEquals("home", (outcomes.single() as List<*>).map { (it as ScanResult).SSID }.single())
        outcomes.clear()
        // The second scan's broadcast says not updated. That must end in onFailure with this fixed
        // message, not in a result list.
        wifi.setScanResults(listOf())
        manager.scanWifi(scanCallback, app)
        broadcastScanResults(updated = false)
        assertEquals(listOf("wifi networks scan error"), outcomes)
    }

    @Test
    fun scanWifiFailsAtOnceWhenTheScanIsRefused() {
        // startScan now returns false. The list equality below also proves the later broadcast
        // adds no second outcome.
        wifi.setStartScanSucceeds(false)
        manager.scanWifi(scanCallback, app)
        broadcastScanResults(updated = false)
        assertEquals(listOf("wifi networks scan error"), outcomes)
    }

    @Test
    fun scanDiscoveredDevicesListsTheP2pPeers() {
        manager.scanDiscoveredDevices(object : NetworkManager.IScanDiscoveredDevicesCallback {
            override fun onSuccess(list: List<NetworkManager.DeviceData>) {
                outcomes.addAll(list.map { "${it.name} ${it.ip} ${it.deviceType}" })
            }

            override fun onFailure(ex: Exception) {}
        }, app)
        // Two peer-change broadcasts must still yield the peer once.
        repeat(2) {
            app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
            DartSide.idle()
        }
        assertEquals(listOf("Phone 02:00:00:00:00:01 PC"), outcomes)
    }

    @Test
    fun findDevicesListsTheDevicesFoundOnTheLocalSubnet() {
        manager.findDevices(object : NetworkManager.IFindDevicesCallback {
            override fun onSuccess(list: List<NetworkManager.LocalDevice>) {
                outcomes.addAll(list.map { it.ip })
            }

            override fun onFailure(ex: Exception) {}
        })
        // The callback comes later; idleUntil waits until at least one address has arrived.
        DartSide.idleUntil { outcomes.isNotEmpty() }
        assertTrue(outcomes.contains("127.0.0.1"))
        assertTrue(outcomes.all { (it as String).startsWith("127.0.0.") })
    }
}
