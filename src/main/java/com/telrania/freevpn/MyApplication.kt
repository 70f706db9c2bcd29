/*
 * Sets up the Flutter loader, WorkManager with a default configuration and the Mobile Ads SDK when
 * the process starts. It then registers a WorkReceiver for screen on and off broadcasts.
 */
package com.telrania.freevpn

import android.content.Intent
import android.content.IntentFilter
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import io.flutter.app.FlutterApplication
import io.flutter.view.FlutterMain

class MyApplication : FlutterApplication(){
    override fun onCreate() {
        super.onCreate()
        FlutterMain.startInitialization(applicationContext)
        WorkManager.initialize(this, Configuration.Builder().build())
        // The empty listener means nothing waits for ads setup to finish.
        MobileAds.initialize(this, OnInitializationCompleteListener{})
        // Android delivers screen on and off only to receivers registered at run time.
        registerReceiver(WorkReceiver(), IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
    }
}
