/*
 * These are Robolectric tests for the ad side of the app, each opened through DartSide. Native ads
 * are built by the factory ids adFactory1 to adFactory4, registered on the activity's Flutter
 * engine, and by a NativeAdFactory33 given a view. Method calls from Dart cover app-open ads, the
 * mediation test suite, settingAdMob and addAttributionData. The checks compare the three text
 * views, the media content, the bound ad, launch counts, logs and reply kinds.
 */
package com.telrania.freevpn

import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.ads.mediationtestsuite.MediationTestSuite
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import host.DartSide
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Native ads from the four factories and NativeAdFactory33, app-open ads, mediation, settingAdMob, addAttributionData. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * Reads headline, body and call-to-action, in that order. Each must be a TextView or the cast
     * throws.
     */
    private fun NativeAdView.texts() = listOf(headlineView, bodyView, callToActionView).map { (it as TextView).text.toString() }

    @Test
    fun theFourFactoriesFillTheirLayoutsUntilTheActivityIsDestroyed() {
        val dart = DartSide.open(null)
        val ads = dart.activity.flutterEngine.plugins.get(GoogleMobileAdsPlugin::class.java)
        for (i in 1..4) {
            val ad = NativeAd("Headline $i", "Body $i", "Install $i")
            val view = ads.loadNativeAd("adFactory$i", ad, null)
            assertEquals(listOf("Headline $i", "Body $i", "Install $i"), view.texts())
            // The media content goes to the view's media view, and the ad is bound to the view
            // itself.
            assertSame(ad.mediaContent, view.mediaView.mediaContent)
            assertSame(ad, view.nativeAd)
        }
        // After destroy, loadNativeAd gives null for all four ids, so no factory outlives the
        // activity.
        dart.controller.destroy()
        for (i in 1..4) {
            assertNull(ads.loadNativeAd("adFactory$i", NativeAd("h", "b", "c"), null))
        }
    }

    @Test
    fun nativeAdFactory33FillsTheViewItWasGivenAndSetsTheMediaHeight() {
        val given = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.nativ1, null) as NativeAdView
        val factory = NativeAdFactory33(given)
        val ad = NativeAd("Headline", "Body", "Install")
        // The factory fills and returns the view it was constructed with rather than inflating a
        // new one.
        assertSame(given, factory.createNativeAd(ad, null))
        assertEquals(listOf("Headline", "Body", "Install"), given.texts())
        factory.setHeight("120")
        // The string is parsed as a number and used unchanged as the media view's height: "120"
        // gives 120.
        assertEquals(120, given.mediaView.layoutParams.height)
        // A null height is ignored and the earlier value stays.
        factory.setHeight(null)
        assertEquals(120, given.mediaView.layoutParams.height)
    }

    @Test
    fun mediationSettingAdMobAndAddAttributionData() {
        val dart = DartSide.open(null)
        // Counting from the current number keeps the check valid however many launches earlier
        // tests made.
        val launches = MediationTestSuite.getLaunches()
        dart.call("mediation", null)
        assertEquals(launches + 1, MediationTestSuite.getLaunches())
        dart.call("settingAdMob", hashMapOf("height1" to "1", "height2" to "2", "height3" to "3"))
        // The three heights are logged under tag LOGI, joined with " : ".
        assertTrue(ShadowLog.getLogsForTag("LOGI").any { it.msg == "HEIGHT height 1 : 2 : 3" })
        assertEquals("notImplemented", dart.call("addAttributionData", null).kind)
    }

    @Test
    fun appOpenAdIsFetchedThenShownOnce() {
        val dart = DartSide.open(null)
        assertEquals("success true", dart.call("setOpenAppAdsId", hashMapOf("id" to "unit-1")).toString())
        assertEquals("success true", dart.call("fetchOpenAppAds", null).toString())
        assertEquals("success true", dart.call("showOpenAppAds", null).toString())
        val shown = AppOpenAd.onScreen()
        assertEquals("unit-1", shown.adUnitId)
        // While the first ad is still on screen, a second show is refused.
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
        // With an empty unit id the fetch reports failure, and there is nothing to show.
        dart.call("setOpenAppAdsId", hashMapOf("id" to ""))
        assertEquals("success false", dart.call("fetchOpenAppAds", null).toString())
        assertEquals("success false", dart.call("showOpenAppAds", null).toString())
    }
}
