package com.telrania.freevpn

import android.content.Intent
import androidx.work.WorkManager
import com.google.android.gms.ads.appopen.AppOpenAd
import host.DartSide
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.strongswan.android.logic.VpnStateService

/** App-open ads, VPN state events and the screen on/off receiver, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JoinsTest {
    @Test
    fun appOpenAdIsFetchedThenShownOnce() {
        val dart = DartSide.open(null)
        assertEquals("success true", dart.call("setOpenAppAdsId", hashMapOf("id" to "unit-1")).toString())
        assertEquals("success true", dart.call("fetchOpenAppAds", null).toString())
        assertEquals("success true", dart.call("showOpenAppAds", null).toString())
        val shown = AppOpenAd.onScreen()
        assertEquals("unit-1", shown.adUnitId)
        assertEquals("success false", dart.call("showOpenAppAds", null).toString())
        shown.dismiss()
        // Once dismissed the ad is spent: nothing to show until the next fetch.
        assertEquals("success false", dart.call("showOpenAppAds", null).toString())
        assertEquals("success true", dart.call("fetchOpenAppAds", null).toString())
        assertEquals("success true", dart.call("showOpenAppAds", null).toString())
    }

    @Test
    fun appOpenAdFetchFailsForAnEmptyId() {
        val dart = DartSide.open(null)
        dart.call("setOpenAppAdsId", hashMapOf("id" to ""))
        assertEquals("success false", dart.call("fetchOpenAppAds", null).toString())
        assertEquals("success false", dart.call("showOpenAppAds", null).toString())
    }

    @Test
    fun vpnStatesReachTheDartSide() {
        val dart = DartSide.open(null)
        val events = mutableListOf<Any?>()
        dart.messenger.listen("vpnStateCh", null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        dart.vpnStateService.setState(VpnStateService.State.CONNECTED)
        DartSide.idle()
        dart.vpnStateService.setError(VpnStateService.ErrorState.AUTH_FAILED)
        DartSide.idle()
        assertEquals(listOf(2, 4), events)
        dart.messenger.cancel("vpnStateCh", null)
        dart.vpnStateService.setState(VpnStateService.State.DISABLED)
        DartSide.idle()
        assertEquals(listOf(2, 4), events)
    }

    @Test
    fun screenOffReArmsTheFourWorkers() {
        for (i in 1..4) {
            assertTrue(WorkManager.getInstance().getWorkInfosForUniqueWork("workerNotification$i").get().isEmpty())
        }
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        DartSide.idle()
        for (i in 1..4) {
            assertEquals(1, WorkManager.getInstance().getWorkInfosForUniqueWork("workerNotification$i").get().size)
        }
    }
}
