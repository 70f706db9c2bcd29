/*
 * Runs network diagnostics for the app. It finds the nearest speed-test server, then measures
 * ping, download and upload against it. It also lists Wi-Fi networks, Wi-Fi Direct peers and
 * devices on the local subnet. Each operation is asynchronous, running on an AsyncTask or a
 * broadcast receiver and reporting through its own callback interface. findHost must succeed
 * before the three checks, because it stores the server handler and chosen index that they read;
 * until then they fail at once. Finished measurements and the host label are kept in the singleton
 * so later code can read them through the getters.
 */
package com.telrania.freevpn.networkmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * There is a single instance, reached only through getInstance because the constructor is private,
 * and all measurement state lives in its fields.
 */
public class NetworkManager {

    /**
     * Category attached to each DeviceData; the Wi-Fi Direct scan below labels every peer PC.
     */
    public enum DeviceType {
        PC,
        ROUTER,
        MOBILE
    }

    public class WifiData {
        public String name;
        public String ssid;

        public WifiData(String name, String ssid) {
            this.name = name;
            this.ssid = ssid;
        }
    }

    /**
     * Entry built by scanDiscoveredDevices, where ip holds the peer's Wi-Fi Direct device address
     * rather than an IP address.
     */
    public class DeviceData {
        public String name;
        public String ip;
        public DeviceType deviceType;

        public DeviceData(String name, String ip, DeviceType deviceType) {
            this.name = name;
            this.ip = ip;
            this.deviceType = deviceType;
        }
    }

    /**
     * One host found by the subnet scan in findDevices, copied field by field from the library's
     * Device.
     */
    public class LocalDevice {
        public String hostname;
        public String ip;
        public String mac;

        public LocalDevice(String hostname, String ip, String mac) {
            this.hostname = hostname;
            this.ip = ip;
            this.mac = mac;
        }
    }

    private static NetworkManager mInstance;
    /**
     * Set only by a successful findHost. While it is null no server has been chosen, and the ping,
     * download and upload checks refuse to start.
     */
    private GetSpeedTestHostsHandler mGetSpeedTestHostsHandler;
    /**
     * Key of the chosen server in the handler's maps, read by the three check tasks together with
     * the handler above.
     */
    private int mFindServerIndex;
    /**
     * Label built by findHost, such as "Host: <name>  12.35km"; it stays empty until a host is
     * found.
     */
    private String mHostName = "";
    /**
     * Last successful measurements, stored as "#.##"-formatted text; these initial values are what
     * the getters return before any test completes.
     */
    private String mPingResult = "0";
    private String mDownloadResult = "0,00";
    private String mUploadResult = "0,00";

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static NetworkManager getInstance(){
        if (mInstance == null){
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    private NetworkManager(){}

    /**
     * Reads the current Wi-Fi connection from the application context's WifiManager, returning
     * immediately without starting a scan.
     */
    public WifiInfo getWifiInfoSync(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    public DhcpInfo getDhcpInfoSync(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getDhcpInfo();
    }

    /**
     * Measures ping against the server chosen by findHost. The wrapper callback stores the average
     * in mPingResult before passing it on, so getPingResult reflects the last finished run.
     */
    public void checkPing(final ICheckPingCallback callback){
        // Without a prior successful findHost there is no server to test, so the caller gets
        // onFailure synchronously and no task starts.
        if (mGetSpeedTestHostsHandler == null) {
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
            return;
        }

        new CheckPingAsyncTask(new ICheckPingResultCallback() {
            @Override
            public void onProgress(String result) {
                callback.onProgress(result);
            }

            @Override
            public void onSuccess(String result) {
                mPingResult = result;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception ex) {
                callback.onFailure(ex);
            }
        }).execute();
    }

    /**
     * Follows the same pattern as checkPing, caching the final rate in mDownloadResult before
     * forwarding it.
     */
    public void checkDownload(final ICheckDownloadCallback callback){
        if (mGetSpeedTestHostsHandler == null) {
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
            return;
        }

        new CheckDownloadAsyncTask(new ICheckDownloadResultCallback() {
            @Override
            public void onProgress(String result) {
                callback.onProgress(result);
            }

            @Override
            public void onSuccess(String result) {
                mDownloadResult = result;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception ex) {
                callback.onFailure(ex);
            }
        }).execute();
    }

    /**
     * Follows the same pattern as checkPing, caching the final rate in mUploadResult before
     * forwarding it.
     */
    public void checkUpload(final ICheckUploadCallback callback){
        if (mGetSpeedTestHostsHandler == null) {
            Log.d("LOGI", "handler is null");
            callback.onFailure(new RuntimeException("Host is unavailable"));
            return;
        }

        new CheckUploadAsyncTask(new ICheckUploadResultCallback() {
            @Override
            public void onProgress(String result) {
                callback.onProgress(result);
            }

            @Override
            public void onSuccess(String result) {
                mUploadResult = result;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception ex) {
                callback.onFailure(ex);
            }
        }).execute();
    }


    /**
     * Runs server discovery in the background. On success it records the handler and index that
     * the checks depend on and reports a readable host label.
     */
    public void findHost(final IFindHostCallback callback){

        new FindHostAsyncTask(new IResultFindHostCallback() {
            @Override
            public void onSuccess(FindHostAsyncTask.ResultObject resultObject) {
                Log.d("LOGI", String.valueOf(resultObject.distance));
                Log.d("LOGI", String.valueOf(resultObject.findServerIndex));
                Log.d("LOGI", String.valueOf(resultObject.getSpeedTestHostsHandler));

                mGetSpeedTestHostsHandler = resultObject.getSpeedTestHostsHandler;
                mFindServerIndex = resultObject.findServerIndex;

                // Value list of the chosen server; position 2 supplies the name shown in the
                // label.
                List<String> info = resultObject.getSpeedTestHostsHandler.mapValue.get(resultObject.findServerIndex);
                double distance = resultObject.distance;

                // distanceTo gives metres, so dividing by 1000 yields kilometres with at most two
                // decimals. For example, 12345.6 m becomes "12.35" and the label reads "Host:
                // <name>  12.35km".
                mHostName = String.format("Host: %s  %skm", info.get(2), new DecimalFormat("#.##").format((distance /1000d)));
                callback.onSuccess(mHostName);
            }

            @Override
            public void onFailure(Exception ex) {
                ex.printStackTrace();
                callback.onFailure(ex);
            }
        }).execute();
    }

    public String getHostName(){
        return mHostName;
    }

    /**
     * Starts a Wi-Fi scan and reports its results once the system broadcasts that they are ready.
     */
    public void scanWifi(final IScanWifiCallback callback, Context context){
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One-shot receiver. It unregisters itself on the first scan broadcast, then uses
        // EXTRA_RESULTS_UPDATED to tell a fresh result set (success) from a scan that produced no
        // new results (failure).
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    scanWifiSuccess(wifiManager, callback);
                } else {
                    scanWifiFailure(wifiManager, callback);
                }
            }
        };


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before startScan so the completion broadcast cannot arrive
        // while nothing is listening.
        context.registerReceiver(mReceiver, intentFilter);

        // When startScan returns false no broadcast will come, so the receiver is removed here and
        // failure is reported at once.
        boolean success = wifiManager.startScan();
        if (!success) {
            // scan failure handling
            context.unregisterReceiver(mReceiver);
            scanWifiFailure(wifiManager, callback);
        }
    }

    /**
     * Passes the list the system now holds straight to the caller.
     */
    private void scanWifiSuccess(WifiManager wifiManager, IScanWifiCallback callback) {
        callback.onSuccess(wifiManager.getScanResults());
    }

    /**
     * Reports failure with a fixed message; the caller receives no scan list on this path.
     */
    private void scanWifiFailure(WifiManager wifiManager, IScanWifiCallback callback) {
        wifiManager.getScanResults();
        callback.onFailure(new RuntimeException("wifi networks scan error"));
    }

    /**
     * Collects Wi-Fi Direct peers. A receiver on the application context waits for any P2P state,
     * peer, connection or this-device broadcast, then asks the framework for its current peer
     * list.
     */
    public void scanDiscoveredDevices(final IScanDiscoveredDevicesCallback callback, Context context){

        // The first matching P2P broadcast unregisters the receiver, opens a channel and requests
        // the peer list, so the callback is called once.
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.getApplicationContext().unregisterReceiver(this);
                WifiP2pManager manager = (WifiP2pManager) context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
                // The channel is opened only after the broadcast arrives and is bound to the main
                // looper, so the requestPeers answer is delivered on the main thread.
                WifiP2pManager.Channel channel = manager.initialize(context.getApplicationContext(), context.getMainLooper(), new WifiP2pManager.ChannelListener() {
                    @Override
                    public void onChannelDisconnected() {

                    }
                });

                manager.requestPeers(channel, new WifiP2pManager.PeerListListener(){

                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        List<DeviceData> devices = new ArrayList<>();
                        // Every peer becomes a DeviceData of type PC, with its device address in
                        // the ip field. An empty peer list still reaches onSuccess, as an empty
                        // list.
                        for(WifiP2pDevice devInfo : peers.getDeviceList()){
                            Log.d("LOGI", devInfo.deviceName);
                            devices.add(new DeviceData(devInfo.deviceName, devInfo.deviceAddress, DeviceType.PC));
                        }

                        // Channel.close exists only from API 27 (O_MR1), so on older releases the
                        // channel is left open.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            channel.close();
                        }
                        callback.onSuccess(devices);
                    }

                });
            }
        };

        IntentFilter peerIntentFilter = new IntentFilter();
        peerIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        peerIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        peerIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        peerIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        context.getApplicationContext().registerReceiver(mReceiver, peerIntentFilter);
    }

    /**
     * Scans the local subnet with the networktools library and hands every host it found to one
     * onSuccess call on the main thread.
     */
    public void findDevices(final IFindDevicesCallback callback){
        new AsyncTask() {
            // Filled from onFinished and handed to the callback from onPostExecute on the main
            // thread, once the scan has finished.
            List<LocalDevice> list = new ArrayList<>();
            // Holds doInBackground until onFinished has copied the results. The library reports
            // through callbacks rather than returning a list, so without the wait the task could
            // finish with an empty list.
            final CountDownLatch finished = new CountDownLatch(1);
            @Override
            protected Object doInBackground(Object[] objects) {

                SubnetDevices.fromLocalAddress().findDevices(new SubnetDevices.OnSubnetDeviceFound() {
                    @Override
                    public void onDeviceFound(Device device) {
                    }

                    @Override
                    public void onFinished(ArrayList<Device> devicesFound) {
                        for(Device device : devicesFound){
                            list.add(new LocalDevice(device.hostname, device.ip, device.mac));
                        }
                        finished.countDown();
                    }
                });

                try {
                    finished.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                callback.onSuccess(list);
            }
        }.execute();
    }

    /**
     * These getters return the cached strings written by the check callbacks; they do not start a
     * new measurement.
     */
    public String getPingResult(){
        return mPingResult;
    }

    public String getDownloadResult(){
        return mDownloadResult;
    }

    public String getUploadResult(){
        return mUploadResult;
    }


    /**
     * Background task that waits for the speed-test host list and picks the server nearest to the
     * device's own coordinates.
     */
    class FindHostAsyncTask extends AsyncTask<Void, Void, FindHostAsyncTask.ResultObject> {

        private IResultFindHostCallback callback;

        public FindHostAsyncTask(IResultFindHostCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ResultObject doInBackground(Void... voids) {
            GetSpeedTestHostsHandler handler = new GetSpeedTestHostsHandler();
            handler.start();
            // The loop polls every 100 ms, up to 600 times, so the handler gets about 60 seconds.
            // On timeout the task returns null, which onPostExecute turns into a "No
            // Connection..." failure.
            int counter = 600;
            while(!handler.isFinished()){
                counter--;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if (counter <= 0){
                    return null;
                }
            }

            HashMap<Integer, String> mapKey = handler.getMapKey();
            HashMap<Integer, List<String>> mapValue = handler.getMapValue();
            double selfLat = handler.getSelfLat();
            double selfLon = handler.getSelfLon();
            // Starting minimum for the search. Only a server strictly closer than this value is
            // selected; if none is, dist stays 0.0 and findServerIndex stays 0.
            double minDistance = 19349458;
            double dist = 0.0;
            int findServerIndex = 0;
            // For each server, positions 0 and 1 of its value list are parsed as latitude and
            // longitude. A non-numeric entry makes parseDouble throw NumberFormatException inside
            // doInBackground.
            for (int index : mapKey.keySet()) {
                Location source = new Location("Source");
                source.setLatitude(selfLat);
                source.setLongitude(selfLon);

                List<String> ls = mapValue.get(index);
                Location dest = new Location("Dest");
                dest.setLatitude(Double.parseDouble(ls.get(0)));
                dest.setLongitude(Double.parseDouble(ls.get(1)));
                double distance = source.distanceTo(dest);
                // The strict comparison keeps the first of two servers at equal distance, in the
                // iteration order of the HashMap's keys.
                if (minDistance > distance) {
                    minDistance = distance;
                    dist = minDistance;
                    findServerIndex = index;
                }
            }

            ResultObject resultObject = new ResultObject();
            resultObject.distance = dist;
            resultObject.findServerIndex = findServerIndex;
            resultObject.getSpeedTestHostsHandler = handler;

            return resultObject;
        }

        @Override
        protected void onPostExecute(ResultObject resultObject) {
            super.onPostExecute(resultObject);

            if (resultObject == null) {
                callback.onFailure(new Exception("No Connection..."));
            } else {
                callback.onSuccess(resultObject);
            }
        }

        /**
         * Carries the handler, the chosen key and that server's distance in metres from
         * doInBackground to the callback.
         */
        class ResultObject {
            double distance;
            int findServerIndex;
            GetSpeedTestHostsHandler getSpeedTestHostsHandler;
        }
    }

    /**
     * Internal callback between FindHostAsyncTask and findHost; callers of findHost only see
     * IFindHostCallback.
     */
    public interface IResultFindHostCallback{
        void onSuccess(FindHostAsyncTask.ResultObject resultObject);
        void onFailure(Exception ex);
    }

    public interface IFindHostCallback{
        void onSuccess(String text);
        void onFailure(Exception ex);
    }

    public interface ICheckUploadCallback{
        void onSuccess(String text);
        void onProgress(String text);
        void onFailure(Exception ex);
    }

    /**
     * Task-side callback. checkUpload wraps the caller's ICheckUploadCallback in one of these so
     * the manager can cache the result in between.
     */
    public interface ICheckUploadResultCallback{
        void onSuccess(String text);
        void onProgress(String text);
        void onFailure(Exception ex);
    }

    class CheckUploadAsyncTask extends AsyncTask<Void, String, String> {

        private ICheckUploadResultCallback mCallback;

        CheckUploadAsyncTask(ICheckUploadResultCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String uploadAddr = mGetSpeedTestHostsHandler.mapKey.get(mFindServerIndex);
            String[] parts = uploadAddr.split("/");
            String last = parts[parts.length - 1];
            HttpUploadTest uploadTest = new HttpUploadTest(uploadAddr.replace(last, ""));
            uploadTest.start();
            // Polls the running test with no pause between reads, publishing each instant rate as
            // "#.##" text until the test reports finished.
            while (true) {
                double rate = uploadTest.getInstantUploadRate();
                DecimalFormat dec = new DecimalFormat("#.##");
                String result = dec.format(rate);
                this.publishProgress(result);
                Log.d("LOGI", "upload rate: " + rate);
                if (uploadTest.isFinished())
                    break;
            }

            // Formatting follows the default locale, so the decimal separator can be a comma, as
            // in the "0,00" defaults.
            double finalRate = uploadTest.getFinalUploadRate();
            DecimalFormat dec = new DecimalFormat("#.##");
            return dec.format(finalRate);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread; each publishProgress call carries one value, read from
            // values[0].
            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String uploadRate) {
            super.onPostExecute(uploadRate);
            mCallback.onSuccess(uploadRate);
        }
    }

    public interface ICheckDownloadResultCallback{
        void onSuccess(String text);
        void onProgress(String text);
        void onFailure(Exception ex);
    }

    class CheckDownloadAsyncTask extends AsyncTask<Void, String, String> {
        private ICheckDownloadResultCallback mCallback;

        CheckDownloadAsyncTask(ICheckDownloadResultCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Uses the same URL trimming as the upload task to form the download base.
            String downloadAddr = mGetSpeedTestHostsHandler.mapKey.get(mFindServerIndex);
            String[] parts = downloadAddr.split("/");
            String last = parts[parts.length - 1];
            HttpDownloadTest downloadTest = new HttpDownloadTest(downloadAddr.replace(last, ""));
            downloadTest.start();
            // Polls without pausing and publishes each instant rate, so the number of progress
            // updates depends on how fast the loop spins until the test finishes.
            while (true) {
                double rate = downloadTest.getInstantDownloadRate();
                DecimalFormat dec = new DecimalFormat("#.##");
                String result = dec.format(rate);
                this.publishProgress(result);
                Log.d("LOGI", "download rate: " + rate);
                if (downloadTest.isFinished())
                    break;
            }

            double dl = downloadTest.getFinalDownloadRate();
            DecimalFormat dec = new DecimalFormat("#.##");
            return dec.format(dl);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String downloadRate) {
            super.onPostExecute(downloadRate);
            mCallback.onSuccess(downloadRate);
        }
    }

    public interface ICheckDownloadCallback{
        void onSuccess(String text);
        void onProgress(String text);
        void onFailure(Exception ex);
    }

    public interface ICheckPingCallback{
        void onSuccess(String text);
        void onProgress(String text);
        void onFailure(Exception ex);
    }

    public interface ICheckPingResultCallback{
        void onSuccess(String result);
        void onProgress(String result);
        void onFailure(Exception ex);
    }

    class CheckPingAsyncTask extends AsyncTask<Void, String, String> {

        private ICheckPingResultCallback mCallback;

        CheckPingAsyncTask(ICheckPingResultCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Position 6 of the server entry is the host to ping, with any ":8080" removed first;
            // for example, "speed.host:8080" becomes "speed.host".
            List<String> info = mGetSpeedTestHostsHandler.mapValue.get(mFindServerIndex);
            PingTest pingTest = new PingTest(info.get(6).replace(":8080", ""), 6);
            pingTest.start();
            // Unlike the transfer tasks, this loop sleeps 200 ms between reads, so progress
            // arrives about five times a second until the ping test finishes.
            while (true) {
                double pingRate = pingTest.getInstantRtt();
                DecimalFormat dec = new DecimalFormat("#.##");
                String result = dec.format(pingRate);
                this.publishProgress(result);
                Log.d("LOGI", "ping: " + pingRate + " ms");
                try { Thread.sleep(200); } catch(InterruptedException ex){
                    ex.printStackTrace();
                    mCallback.onFailure(ex);
                };
                if (pingTest.isFinished())
                    break;
            }

            // The returned value is the average round-trip time, which checkPing's wrapper stores
            // as mPingResult.
            double avgRtt = pingTest.getAvgRtt();
            DecimalFormat dec = new DecimalFormat("#.##");
            return dec.format(avgRtt);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            mCallback.onProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String pingRate) {
            super.onPostExecute(pingRate);
            mCallback.onSuccess(pingRate);
        }
    }

    /**
     * Delivers the ScanResult list exactly as WifiManager returns it.
     */
    public interface IScanWifiCallback{
        void onSuccess(List<ScanResult> list);
        void onFailure(Exception ex);
    }

    public interface IScanDiscoveredDevicesCallback{
        void onSuccess(List<DeviceData> list);
        void onFailure(Exception ex);
    }

    public interface IFindDevicesCallback{
        void onSuccess(List<LocalDevice> list);
        void onFailure(Exception ex);
    }

    public void newFunction(){
    }

    public void newFunction2(){
    }

    public void newFunction3(){
    }

    public void newFunction4(){
    }

    public void newFunction5(){
    }

    public void newFunction6(){
    }

    public void newFunction7(){
    }

    public void newFunction8(){
    }

    public void newFunction9(){
    }

    public void newFunction10(){
    }
}
