/*
 * These are Robolectric tests that the manifest starts the application and that activities opened
 * through DartSide answer Dart calls. They cover the WorkManager and ad factory setup at startup,
 * the getExtraIntentData reply for tagged and plain launches, notImplemented for unknown names,
 * and VPN states sent on the vpnStateCh event channel.
 */
package com.telrania.freevpn

import android.content.Intent
import androidx.work.WorkManager
import com.google.android.gms.ads.nativead.NativeAd
import host.DartSide
import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.strongswan.android.logic.VpnStateService

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        // This passes only if the application has initialized WorkManager, which getInstance
        // without a context needs.
        assertNotNull(WorkManager.getInstance())
        val dart = DartSide.open(null)
        val ads = dart.activity.flutterEngine.plugins.get(GoogleMobileAdsPlugin::class.java)
        for (i in 1..4) {
            assertNotNull(ads.loadNativeAd("adFactory$i", NativeAd("h", "b", "c"), null))
        }
        // Only the reply kind is checked, because the byte count varies.
        assertEquals("success", dart.call("getTotalRxBytes", null).kind)
    }

    @Test
    fun getExtraIntentDataRepliesTheTagTheActivityWasOpenedWith() {
        val tagged = DartSide.open(Intent().putExtra("tag_notif", "notif1")).call("getExtraIntentData", null)
        assertEquals("success notif1", tagged.toString())
        val plain = DartSide.open(null).call("getExtraIntentData", null)
        // Without the extra, the call still succeeds, with a null value.
        assertEquals("success", plain.kind)
        assertNull(plain.value)
    }

    @Test
    fun unknownMethodAnswersNotImplemented() {
        assertEquals("notImplemented", DartSide.open(null).call("noSuchMethod", null).kind)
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
        // CONNECTED is sent as 2 and the AUTH_FAILED error as 4.
        assertEquals(listOf(2, 4), events)
        dart.messenger.cancel("vpnStateCh", null)
        dart.vpnStateService.setState(VpnStateService.State.DISABLED)
        DartSide.idle()
        // After cancel, the DISABLED state is no longer delivered.
        assertEquals(listOf(2, 4), events)
    }
}
