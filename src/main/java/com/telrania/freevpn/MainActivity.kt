/*
 * Hosts the Flutter UI and acts as its native side. configureFlutterEngine registers four native
 * ad factories, three string channels for speed-test progress, an event channel for VPN state and
 * the "lunar/vpn" method channel, whose handler dispatches each call by name. Network tests go
 * through the NetworkManager singleton: progress is pushed on the string channels, and the final
 * value or an error code answers the pending result. The remaining methods handle daily alarms,
 * notification texts and workers, traffic counters and a single app-open ad. The notification tag
 * from the launching intent is read in onCreate and returned on request.
 */
package com.telrania.freevpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.TrafficStats
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.work.WorkManager
import com.google.android.ads.mediationtestsuite.MediationTestSuite
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.privetro.vpn.TextLocale2
import com.privetro.vpn.VpnStateHandler
import com.telrania.freevpn.alarms.AlarmReceiver1
import com.telrania.freevpn.alarms.AlarmReceiver2
import com.telrania.freevpn.alarms.AlarmReceiver3
import com.telrania.freevpn.alarms.AlarmReceiver4
import com.telrania.freevpn.networkmanager.NetworkManager
import com.telrania.freevpn.workers.NotificationWorker1
import com.telrania.freevpn.workers.NotificationWorker2
import com.telrania.freevpn.workers.NotificationWorker3
import com.telrania.freevpn.workers.NotificationWorker4
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StringCodec
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.strongswan.android.logic.VpnStateService
import java.util.Calendar

class MainActivity: FlutterActivity() {

    /**
     * Method-channel name; the Dart side must open its channel with the same string or its calls
     * reach no handler here.
     */
    private val CHANNEL = "lunar/vpn"
    /**
     * Assigned in the matching setAlarmsN; reading one before that call throws, as for any unset
     * lateinit property.
     */
    lateinit var alarmIntent1: PendingIntent
    lateinit var alarmIntent2: PendingIntent
    lateinit var alarmIntent3: PendingIntent
    lateinit var alarmIntent4: PendingIntent
    /**
     * Null until the matching setAlarmsN stores the system alarm service here.
     */
    var alarmMgr1: AlarmManager? = null
    var alarmMgr2: AlarmManager? = null
    var alarmMgr3: AlarmManager? = null
    var alarmMgr4: AlarmManager? = null
    lateinit var networkManager: NetworkManager
    /**
     * Created and registered in configureFlutterEngine, so they exist only after the engine is
     * configured.
     */
    lateinit var nativeAdFactory1: NativeAdFactory1
    lateinit var nativeAdFactory2: NativeAdFactory2
    lateinit var nativeAdFactory3: NativeAdFactory3
    lateinit var nativeAdFactory4: NativeAdFactory4
    /**
     * Starts as an empty string and is replaced in onCreate by the "tag_notif" extra, which is
     * null when the launching intent lacks it.
     */
    private var sharedText: String? = ""
    /**
     * Holds at most one loaded ad. A non-null value makes isAdAvailable true, and it is cleared
     * when a shown ad is dismissed.
     */
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    /**
     * Ad unit used by fetchAd; setOpenAppAdsId may replace it at run time.
     */
    private var adUnitId = "ca-app-pub-3940256099942544/3419835294"
    /**
     * Set by the full-screen callback while an ad is on screen, so showAdIfAvailable refuses a
     * second show.
     */
    private var isShowingAd = false

    lateinit var pingCh : BasicMessageChannel<String>
    lateinit var downloadCh : BasicMessageChannel<String>
    lateinit var uploadCh : BasicMessageChannel<String>
    /**
     * Progress counters that are never reset, so their count carries over from one test run to the
     * next.
     */
    var countDownload:Int = 0;
    var countUpload:Int = 0;
    private var targetingInfo: Map<String, Any>? = null

    /**
     * Daily alarm times in 24-hour form, read when the matching setAlarmsN runs: 9:05, 11:50,
     * 17:55 and 21:05, unless changed before that call.
     */
    var hour1: Int = 9
    var minute1: Int = 5
    var hour2: Int = 11
    var minute2: Int = 50
    var hour3: Int = 17
    var minute3: Int = 55
    var hour4: Int = 21
    var minute4: Int = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("LOGI","hangle text Intent")
        TextLocale2.initialize(applicationContext)
        handleSendText(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        flutterEngine.plugins.add(GoogleMobileAdsPlugin())

        super.configureFlutterEngine(flutterEngine)


        nativeAdFactory1 = NativeAdFactory1(layoutInflater)
        nativeAdFactory2 = NativeAdFactory2(layoutInflater)
        nativeAdFactory3 = NativeAdFactory3(layoutInflater)
        nativeAdFactory4 = NativeAdFactory4(layoutInflater)

        // Each factory id must match the id the Dart side asks for; cleanUpFlutterEngine
        // unregisters these same four ids.
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "adFactory1",
            nativeAdFactory1
        )
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "adFactory2",
            nativeAdFactory2
        )
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "adFactory3",
            nativeAdFactory3
        )
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            "adFactory4",
            nativeAdFactory4
        )

        networkManager = NetworkManager.getInstance()

        // Three string channels used here only to push progress values to Dart. Their names and
        // StringCodec must match the Dart side.
        pingCh = BasicMessageChannel(flutterEngine.dartExecutor.binaryMessenger, "pingCh", StringCodec.INSTANCE)
        downloadCh = BasicMessageChannel(flutterEngine.dartExecutor.binaryMessenger, "downloadCh", StringCodec.INSTANCE)
        uploadCh = BasicMessageChannel(flutterEngine.dartExecutor.binaryMessenger, "uploadCh", StringCodec.INSTANCE)
        // Dart listens for VPN state here; VpnStateHandler gets its events once the service below
        // is bound.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "vpnStateCh").setStreamHandler(VpnStateHandler)
        // BIND_AUTO_CREATE creates the VPN state service if it is not running. On connection the
        // handler is given the service and registered as its listener; on disconnection the
        // handler's service reference is cleared.
        bindService(Intent(this, VpnStateService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val vpnStateService = (service as VpnStateService.LocalBinder).service
                VpnStateHandler.setVpnStateService(vpnStateService)
                vpnStateService.registerListener(VpnStateHandler)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                VpnStateHandler.setVpnStateService(null)
            }
        }, Context.BIND_AUTO_CREATE)
        // Each call on this channel is dispatched by its method name; names not listed, and
        // "addAttributionData", are answered as not implemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->

                val height1:String? = call.argument<String>("height1")
                // The three heights are read for every call, not only for "settingAdMob", and are
                // null when absent.
                val height2:String? = call.argument<String>("height2")
                val height3:String? = call.argument<String>("height3")

                when (call.method) {
                    "getExtraIntentData" -> sendExtraData(result)
                    "setAlarms1" -> setAlarms1()
                    "setAlarms2" -> setAlarms2()
                    "setAlarms3" -> setAlarms3()
                    "setAlarms4" -> setAlarms4()
                    "setLocaleText" -> {
                        // Arguments must arrive as a map of strings; any other type makes this
                        // cast throw.
                        val data: HashMap<String, String> = call.arguments as HashMap<String, String>
                        setLocaleText(data)
                    }
                    "mediation" -> startMediation()
                    "checkPing" -> checkPing(result)
                    "checkDownload" -> checkDownload(result)
                    "checkUpload" -> checkUpload(result)
                    "findHost" -> findHost(result)
                    "getTotalRxBytes" -> totalRxBytes(result)
                    "getTotalTxBytes" -> totalTxBytes(result)
                    "setOpenAppAdsId" -> {
                        val data: HashMap<String, String> = call.arguments as HashMap<String, String>
                        // A missing "id" key becomes the string "null", since toString is called
                        // on a null value.
                        setOpenAppAdsId( data["id"].toString(),result)
                    }
                    "showOpenAppAds" -> showAdIfAvailable(result)
                    "fetchOpenAppAds" -> fetchAd(result)
                    "stopWorkers" -> stopWorkers()
                    "settingAdMob" -> {
                        settingAdMob(height1 =  height1, height2 = height2, height3 = height3)
                    }
                    "addAttributionData" -> {
                         result.notImplemented()
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "adFactory1")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "adFactory2")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "adFactory3")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "adFactory4")
    }
    /**
     * Only logs the three heights it receives; nothing else uses them.
     */
    fun settingAdMob(height1:String?, height2:String?, height3:String?){
       Log.e("LOGI","HEIGHT height ${height1} : ${height2} : ${height3}")
    }
    fun startMediation() {
        // Opens the mediation test suite over this activity.
        MediationTestSuite.launch(this)
    }

     fun stopWorkers(){
        // Each name must match the unique-work name the worker was enqueued under, or the cancel
        // has no effect.
        WorkManager.getInstance().cancelUniqueWork("workerNotification1")
        WorkManager.getInstance().cancelUniqueWork("workerNotification2")
        WorkManager.getInstance().cancelUniqueWork("workerNotification3")
        WorkManager.getInstance().cancelUniqueWork("workerNotification4")
    }

     /**
      * Missing keys are stored as the string "null", because toString on a null map value yields
      * that text. The four workers are restarted only after all eight texts have been written.
      */
     fun setLocaleText(map: HashMap<String, String>) {
        TextLocale2.title1 =  map["title1"].toString()
        TextLocale2.content1 =  map["content1"].toString()
        TextLocale2.title2 =  map["title2"].toString()
        TextLocale2.content2 =  map["content2"].toString()
        TextLocale2.title3 =  map["title3"].toString()
        TextLocale2.content3 =  map["content3"].toString()
        TextLocale2.title4 =  map["title4"].toString()
        TextLocale2.content4 =  map["content4"].toString()

       NotificationWorker1.restart(applicationContext)
       NotificationWorker2.restart(applicationContext)
       NotificationWorker3.restart(applicationContext)
       NotificationWorker4.restart(applicationContext)
    }

    fun handleSendText(intent: Intent) {
         // Reads the notification tag from the intent that started the activity; sendExtraData
         // hands this value to Dart.
         sharedText = intent.getStringExtra("tag_notif")
        Log.e("LOGI","hangle text Intent ${sharedText}  -")
    }


    private fun sendExtraData(result: MethodChannel.Result) {
        // Replies with the stored tag, which may be null.
        result.success(sharedText)
    }
    private fun totalRxBytes(result: MethodChannel.Result) {
       // TrafficStats reports the bytes received on all interfaces since boot, or UNSUPPORTED when
       // the device cannot report them, in which case the reply is "0". Otherwise the count is
       // sent as a decimal string.
       if ( TrafficStats.getTotalRxBytes().toInt() == TrafficStats.UNSUPPORTED){
           result.success("0")
       }else{
           result.success(TrafficStats.getTotalRxBytes().toString())
       }
    }
    private fun totalTxBytes(result: MethodChannel.Result) {
        // Same as totalRxBytes, but for bytes sent.
        if ( TrafficStats.getTotalTxBytes().toInt() == TrafficStats.UNSUPPORTED){
            result.success("0")
        }else{
            result.success(TrafficStats.getTotalTxBytes().toString())
        }
    }

    private fun findHost(result: MethodChannel.Result){
       // The callback answers the pending result once, with the host location on success or with
       // error code "0" on failure.
       networkManager.findHost(object : NetworkManager.IFindHostCallback{
            override fun onSuccess(hostLocation: String) {
                result.success(hostLocation)
            }

            // A failure replies error code "0", beside the speed tests' "1" to "3".
            override fun onFailure(e: Exception) {
                result.error("0","","")
                e.printStackTrace()
            }
        })
    }
    private fun checkPing(result: MethodChannel.Result) {
        // Each ping progress value is pushed to Dart on pingCh, and the reply is ignored. The
        // final ping, or error code "1", completes the result.
        networkManager.checkPing(object : NetworkManager.ICheckPingCallback{
            override fun onProgress(ping: String) {

              pingCh.send(ping,object : BasicMessageChannel.Reply<String>{
                  override fun reply(reply: String?) {

                  }

              })
            }

            override fun onSuccess(pingResult: String) {
                result.success(pingResult)
            }

            override fun onFailure(e: Exception) {
                result.error("1","","")
                e.printStackTrace()
            }
        })
    }
    private fun checkDownload(result: MethodChannel.Result) {
        networkManager.checkDownload(object : NetworkManager.ICheckDownloadCallback{
            override fun onProgress(downloadValue: String) {
               // Because the counter is never reset, the step of 70 spans runs. After 100 updates
               // in one test, the 40th update of the next test brings the count to 140 and is
               // forwarded.
               countDownload++
                // Only every 70th progress update is forwarded to Flutter
                if(countDownload % 70 == 0){
                    downloadCh.send(downloadValue,object : BasicMessageChannel.Reply<String>{
                        override fun reply(reply: String?) {

                        }

                    })
                }

            }

            override fun onSuccess(downloadResult: String) {
                result.success(downloadResult)
            }

            override fun onFailure(e: Exception) {
                // Download failures use error code "2"; on success the final value completes the
                // result.
                result.error("2","","")
                e.printStackTrace()
            }
        })
    }
    private fun checkUpload(result: MethodChannel.Result) {
        networkManager.checkUpload(object : NetworkManager.ICheckUploadCallback{
            override fun onProgress(uploadValue: String) {
                // Counts separately from countDownload, with the same carry-over across runs.
                countUpload++
                // Only every 70th progress update is forwarded to Flutter
                if(countUpload % 70 == 0){
                    uploadCh.send(uploadValue,object : BasicMessageChannel.Reply<String>{
                        override fun reply(reply: String?) {

                        }

                    })
                }
            }

            override fun onSuccess(uploadResult: String) {
                result.success(uploadResult)
            }

            override fun onFailure(e: Exception) {
                // Upload failures use error code "3".
                result.error("3","","")
                e.printStackTrace()
            }
        })
    }

    /**
     *  Set ALARMs
     */
    fun setAlarms1() {

        // Schedules the first daily alarm; it targets AlarmReceiver1 with notifId 111 and action
        // "notif1".
        Log.e("LOGI", "set ALARMs 1")

        alarmMgr1 = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Only hour and minute are set, so seconds and milliseconds keep their current values. If
        // that time has already passed today, the first alarm moves to tomorrow, so that it does
        // not go off at once. For example, at 10:00 with 9:05, it first fires at 9:05 tomorrow.
        val calendar: Calendar = Calendar.getInstance().apply {

            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour1)
            set(Calendar.MINUTE, minute1)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }

        val dataIntent = Intent(this, AlarmReceiver1::class.java).apply {
            putExtra("notifId", 111)
            action = "notif1"
        }

        // Request code 1 keeps this PendingIntent distinct from those of the other three alarms,
        // which use 2, 3 and 4.
        alarmIntent1 = PendingIntent.getBroadcast(this, 1, dataIntent, 0)

        // The alarm repeats daily. Setting it again with an equal PendingIntent replaces the
        // earlier alarm instead of adding one.
        alarmMgr1?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent1
        )
    }

    /**
     * Same steps as setAlarms1, at 11:50 by default, with AlarmReceiver2, notifId 222, action
     * "notif2" and request code 2. For example, set at 12:00, the first alarm fires at 11:50
     * tomorrow.
     */
    fun setAlarms2() {

        Log.e("LOGI", "set ALARMs 2")

        alarmMgr2= getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour2)
            set(Calendar.MINUTE, minute2)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }

        val dataIntent = Intent(this, AlarmReceiver2::class.java).apply {
            putExtra("notifId", 222)
            action = "notif2"
        }

        alarmIntent2 = PendingIntent.getBroadcast(this, 2, dataIntent, 0)

        alarmMgr2?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent2
        )
    }

    /**
     * Same steps, at 17:55 by default, with AlarmReceiver3, notifId 333, action "notif3" and
     * request code 3.
     */
    fun setAlarms3() {
        Log.e("LOGI", "set ALARMs 3")

        alarmMgr3 = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour3)
            set(Calendar.MINUTE, minute3)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }

        val dataIntent = Intent(this, AlarmReceiver3::class.java).apply {
            putExtra("notifId", 333)
            action = "notif3"
        }

        alarmIntent3 = PendingIntent.getBroadcast(this, 3, dataIntent, 0)

        alarmMgr3?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent3
        )
    }

    /**
     * Same steps, at 21:05 by default, with AlarmReceiver4, notifId 444, action "notif4" and
     * request code 4. Set at 20:00, 21:05 is still ahead, so the first alarm fires today at 21:05.
     */
    fun setAlarms4() {
        Log.e("LOGI", "set ALARMs 4")

        alarmMgr4 = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calendar: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, hour4)
            set(Calendar.MINUTE, minute4)
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }

        val dataIntent = Intent(this, AlarmReceiver4::class.java).apply {
            putExtra("notifId", 444)
            action = "notif4"
        }

        alarmIntent4 = PendingIntent.getBroadcast(this, 4, dataIntent, 0)

        alarmMgr4?.setRepeating(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            alarmIntent4
        )
    }

    /**
     * OPEN APP ADS
     */

    fun setOpenAppAdsId(id: String,result: MethodChannel.Result){
        // Affects only later loads; an ad already held in appOpenAd stays until it is dismissed.
        Log.e("LOGI","setOpenAppAdsId ${id}")
        adUnitId = id
        result.success(true)
    }

    fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }

    fun fetchAd(result: MethodChannel.Result) {
        // A held ad is reported as ready without a new load, so repeated fetches keep one ad.
        if (isAdAvailable()) {
            result.success(true)
            return
        }
        // The result is answered by whichever callback fires: true once the ad is stored, or false
        // after the error is logged.
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                result.success(true)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e("LOGI", "fetchOpenAppAds ${loadAdError.message}")
                result.success(false)
            }
        }
        AppOpenAd.load(this, adUnitId, AdRequest.Builder().build(), loadCallback!!)
    }

    fun showAdIfAvailable(result: MethodChannel.Result) {
        // Replies false without showing anything when an ad is already on screen or none is
        // loaded.
        if (isShowingAd || !isAdAvailable()) {
            result.success(false)
            return
        }
        // On dismissal the ad is dropped, so the next fetchAd loads a new one; isShowingAd is true
        // from the moment it appears until then.
        appOpenAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isShowingAd = true
            }

            override fun onAdDismissedFullScreenContent() {
                appOpenAd = null
                isShowingAd = false
            }
        })
        appOpenAd!!.show(this)
        // Replies true once show has been requested, before the ad's callbacks run.
        result.success(true)
    }
}
