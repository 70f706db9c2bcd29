// Stand-in for the Google Mobile Ads SDK (an ad service, outside code, not served here): the media
// of a native ad.
package com.google.android.gms.ads;

public class MediaContent {
}
