/*
 * Builds a new NativeAdView for each request by inflating the nativ4 layout, fills its media,
 * call-to-action, headline and body views from the ad, binds the ad, and returns the view to the
 * Flutter ads plugin.
 */
package com.telrania.freevpn

import android.view.LayoutInflater
import android.widget.TextView

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class NativeAdFactory4(private val layoutInflater: LayoutInflater) : GoogleMobileAdsPlugin.NativeAdFactory {
	override fun createNativeAd(
		nativeAd: NativeAd?,
		customOptions: MutableMap<String, Any>?
	): NativeAdView {
		// Inflating with no parent gives each call its own detached view; the cast requires nativ4
		// to have a NativeAdView as its root.
		val adView = layoutInflater.inflate(R.layout.nativ4, null) as NativeAdView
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

		adView.setNativeAd(nativeAd)

		return adView
  }

}
