/*
 * Inflates the nativ3 layout into a NativeAdView. It fills its media, call-to-action, headline and
 * body views from the ad and tells the NativeAdView which view plays each role. It finishes by
 * attaching the ad. Apart from the layout, the steps match the other two factories, and
 * customOptions is ignored here as well.
 */
package com.telrania.freevpn

import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class NativeAdFactory3(private val layoutInflater: LayoutInflater) : GoogleMobileAdsPlugin.NativeAdFactory {
    override fun createNativeAd(nativeAd: NativeAd?, customOptions: Map<String, Any>?): NativeAdView {
        // Inflated with no parent.
        val adView = layoutInflater.inflate(R.layout.nativ3, null) as NativeAdView

        // nativ3 needs all four ids with these types. A missing one makes the cast throw.
        val mediaView = adView.findViewById(R.id.flutter_native_ad_media) as MediaView
        // With a null nativeAd, each view receives null.
        mediaView.setMediaContent(nativeAd?.mediaContent)
        adView.mediaView = mediaView

        val actionView = adView.findViewById(R.id.flutter_native_ad_call_to_action) as TextView
        actionView.text = nativeAd?.callToAction
        adView.callToActionView = actionView

        val headlineView = adView.findViewById(R.id.flutter_native_ad_headline) as TextView
        headlineView.text = nativeAd?.headline
        adView.headlineView = headlineView

        val bodyView = adView.findViewById(R.id.flutter_native_ad_body) as TextView
        bodyView.text = nativeAd?.body
        adView.bodyView = bodyView

        // Bound only after every asset view is set.
        adView.setNativeAd(nativeAd)
        return adView
    }
}
