/*
 * Relays strongSwan VPN state to Flutter over an event channel. The service is held through its
 * setter and getter. The sink is stored by onListen and cleared by onCancel. stateChanged sends an
 * integer to that sink.
 */
package com.privetro.vpn

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import org.strongswan.android.logic.VpnStateService

object VpnStateHandler: EventChannel.StreamHandler, VpnStateService.VpnStateListener {

  /**
   * Only the error branch uses this main-looper handler; the normal branch sends on the calling
   * thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var eventSink: EventChannel.EventSink? = null
  private var vpnStateService: VpnStateService? = null

  fun getVpnStateService(): VpnStateService? {
    return vpnStateService
  }

  fun setVpnStateService(vpnStateService: VpnStateService?) {
    this.vpnStateService = vpnStateService
  }

  override fun stateChanged() {
    if (vpnStateService?.errorState != VpnStateService.ErrorState.NO_ERROR) {
      handler.post {
        // any error (or a missing service) is reported as state 4
        eventSink?.success(4)
      }
    } else
      eventSink?.success(vpnStateService?.state?.ordinal)
  }

  override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
    eventSink = sink
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

}
