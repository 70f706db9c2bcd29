// Stand-in for the Google Mobile Ads SDK (an ad service, outside code, not served here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
