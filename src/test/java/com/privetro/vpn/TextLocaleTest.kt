/*
 * These are Robolectric tests for the two text stores and the VPN state handler. Before each test,
 * reflection clears each store's private preferences field. Each store test then checks two
 * things: set is ignored and get returns the English default until initialize is called, and
 * afterwards every text is kept under its own entry. The handler test feeds it a missing service,
 * state changes and an error, and compares the numbers it sends to a listening sink.
 */
package com.privetro.vpn

import host.DartSide
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.strongswan.android.logic.VpnStateService

/** TextLocale, TextLocale2 and VpnStateHandler, singletons that outlive each test: they start afresh here. */
@RunWith(RobolectricTestRunner::class)
class TextLocaleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun forgetTheStores() {
        // Nulling preferences puts each store back in its state before initialize, which the first
        // loop of each store test relies on.
        for (store in listOf(TextLocale, TextLocale2)) {
            store.javaClass.getDeclaredField("preferences").apply { isAccessible = true }.set(store, null)
        }
    }

    /**
     * Each entry pairs a getter and a setter with the English text that get must return while
     * nothing is stored.
     */
    private val texts = listOf(
        Triple(TextLocale::getConnected, TextLocale::setConnected, "Connected"),
        Triple(TextLocale::getConnectionIsNotSecure, TextLocale::setConnectionIsNotSecure, "Connection is not secure"),
        Triple(TextLocale::getRetryIn, TextLocale::setRetryIn, "Retry in"),
        Triple(TextLocale::getSeconds, TextLocale::setSeconds, "seconds"),
        Triple(TextLocale::getConnecting, TextLocale::setConnecting, "Connecting"),
        Triple(TextLocale::getDisconnecting, TextLocale::setDisconnecting, "Disconnecting"),
        Triple(TextLocale::getYourConnectionIsSecure, TextLocale::setYourConnectionIsSecure, "Your connection is secure now for hour"),
        Triple(TextLocale::getEnableVpnToProtect, TextLocale::setEnableVpnToProtect, "Enable VPN to protect the connection"),
        Triple(TextLocale::getGoToApp, TextLocale::setGoToApp, "Go to the app and turn on the VPN to surf the internet safely"),
        Triple(TextLocale::getReconnect, TextLocale::setReconnect, "VPN has been disabled.\nTap to reconnect"),
        Triple(TextLocale::getTReconnect, TextLocale::setTReconnect, "Reconnect"),
    )

    /**
     * All four titles share one default, so only the distinct values written later tell whether
     * they are kept apart.
     */
    private val texts2 = listOf(
        TextLocale2::title1 to "Lunar VPN", TextLocale2::content1 to "Check your privacy",
        TextLocale2::title2 to "Lunar VPN", TextLocale2::content2 to "Check your network settings",
        TextLocale2::title3 to "Lunar VPN", TextLocale2::content3 to "Scan suspicious apps",
        TextLocale2::title4 to "Lunar VPN", TextLocale2::content4 to "Scan your apps permissions",
    )

    @Test
    fun textLocaleFallsBackToEnglishUntilSetThenKeepsEachTextApart() {
        for ((get, set, english) in texts) {
            set("dropped")
            assertEquals(english, get())
        }
        TextLocale.initialize(app)
        // Right after initialize nothing is stored yet, so every text still reads its default.
        assertEquals(texts.map { it.third }, texts.map { it.first() })
        texts.forEachIndexed { i, (_, set, _) -> set("text $i") }
        // Writing text 0, text 1 and so on, then reading them all back, fails if two texts share a
        // key, because the later write would show in both.
        assertEquals(List(texts.size) { "text $it" }, texts.map { it.first() })
    }

    @Test
    fun textLocale2FallsBackToEnglishUntilSetThenKeepsEachTextApart() {
        for ((text, english) in texts2) {
            text.set("dropped")
            assertEquals(english, text.get())
        }
        TextLocale2.initialize(app)
        assertEquals(texts2.map { it.second }, texts2.map { it.first.get() })
        texts2.forEachIndexed { i, (text, _) -> text.set("text $i") }
        assertEquals(List(texts2.size) { "text $it" }, texts2.map { it.first.get() })
    }

    @Test
    fun vpnStateHandlerSendsTheStateOrdinalOr4OnAnErrorOrWithoutAService() {
        val events = mutableListOf<Any?>()
        VpnStateHandler.setVpnStateService(null)
        VpnStateHandler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        // With no service set, stateChanged sends 4.
        VpnStateHandler.stateChanged()
        DartSide.idle()
        val service = Robolectric.setupService(VpnStateService::class.java)
        VpnStateHandler.setVpnStateService(service)
        service.registerListener(VpnStateHandler)
        // CONNECTING arrives as 1 and DISCONNECTING as 3. The error below then sends 4 even though
        // the state is still DISCONNECTING.
        service.setState(VpnStateService.State.CONNECTING)
        service.setState(VpnStateService.State.DISCONNECTING)
        service.setError(VpnStateService.ErrorState.UNREACHABLE)
        DartSide.idle()
        assertEquals(listOf(4, 1, 3, 4), events)
        // After onCancel the sink is dropped, so the CONNECTED change below adds nothing.
        VpnStateHandler.onCancel(null)
        service.setState(VpnStateService.State.CONNECTED)
        DartSide.idle()
        assertEquals(listOf(4, 1, 3, 4), events)
    }
}
