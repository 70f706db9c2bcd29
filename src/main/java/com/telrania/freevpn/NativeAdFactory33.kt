/*
 * Binds a native ad into the single NativeAdView given at construction and returns it to the
 * Flutter ads plugin, so every createNativeAd call refills and hands back the same view. setHeight
 * resizes that view's media slot.
 */
package com.telrania.freevpn

import android.util.Log
import android.widget.TextView

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class NativeAdFactory33(private var adView: NativeAdView) : GoogleMobileAdsPlugin.NativeAdFactory {
override fun createNativeAd(
nativeAd: NativeAd?,
customOptions: MutableMap<String, Any>?
): NativeAdView {
val mediaView = adView.findViewById<MediaView>(R.id.flutter_native_ad_media)
mediaView.mediaContent = nativeAd?.mediaContent
adView.mediaView = mediaView

val cta = adView.findViewById<TextView>(R.id.flutter_native_ad_call_to_action)
cta.text = nativeAd?.callToAction
adView.callToActionView = cta

val headline = adView.findViewById<TextView>(R.id.flutter_native_ad_headline)
headline.text = nativeAd?.headline
adView.headlineView = headline

val body = adView.findViewById<TextView>(R.id.flutter_native_ad_body)
body.text = nativeAd?.body
adView.bodyView = body

// Binding comes after every asset view is assigned; with a null nativeAd each view simply gets
// null content.
adView.setNativeAd(nativeAd)
return adView
}

fun setHeight(height: String?) {
adView.mediaView = adView.findViewById(R.id.flutter_native_ad_media)
val mv: MediaView = adView.mediaView!!
if (height != null) {
// Height is set in whole pixels: "300" gives 300, a value such as "300.5" makes toInt throw
// NumberFormatException, and null keeps the current height.
mv.layoutParams.height = height.toInt()
}
Log.e("LOGI","width_media : ${mv.layoutParams.width}")
Log.e("LOGI","height_media : ${mv.layoutParams.height}")
}
}
