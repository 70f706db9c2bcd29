/*
 * Keeps replaceable UI texts in one BinaryPreferences store, with a getter and a setter for each
 * text key. Each getter reads its key from the shared store and falls back to a fixed English
 * literal. Each setter opens an editor, puts the string and applies it. Every accessor goes
 * through the single store reference, so initialize has to run first.
 */
package com.privetro.vpn

import android.content.Context
import com.ironz.binaryprefs.BinaryPreferencesBuilder
import com.ironz.binaryprefs.Preferences

/**
 * Holds UI strings that can be replaced at runtime, each stored under its own key. Call initialize
 * before any getter or setter. Until then, getters return the built-in English text and setters do
 * nothing; afterwards a text never set reads as that English text too.
 */
object TextLocale {

    /**
     * Only initialize assigns this, and every getter and setter reads it through a safe call.
     */
    private var preferences: Preferences? = null

    /**
     * The store's name; the key constants below live inside it, and renaming any key makes text
     * saved under the old key read as its English fallback.
     */
    private val NAME = "textlocale"
    private val CONNECTED = "connected"
    private val CONNECTION_IS_NOT_SECURE = "connection_is_not_secure"
    private val RETRY_IN = "retry_in"
    private val SECONDS = "seconds"
    private val CONNECTING = "connecting"
    private val DISCONNECTING = "disconnecting"
    private val YOUR_CONNECTION_IS_SECURE = "your_connection_is_secure"
    private val ENABLE_VPN_TO_PROTECT = "enable_vpn_to_protect"
    private val GO_TO_APP = "go_to_app"
    private val RECONNECT = "reconnect"
    private val T_RECONNECT = "t_reconnect"

    /**
     * Each call builds a new store for NAME and swaps the shared reference, so accessors called
     * afterwards use the new one.
     */
    fun initialize(context: Context) {
        preferences = BinaryPreferencesBuilder(context)
                .name(NAME)
                .build()
    }

    fun getConnected(): String {
        // A key that was never set reads as null, so the English text after ?: is used then, as
        // it is before initialize has run.
        return preferences?.getString(CONNECTED, null) ?: "Connected"
    }

    fun setConnected(value: String) {
        // The whole chain is null-safe, so a value set before initialize is dropped rather than
        // kept for later.
        preferences?.edit()?.putString(CONNECTED, value)?.apply()
    }


    fun getConnectionIsNotSecure(): String {
        return preferences?.getString(CONNECTION_IS_NOT_SECURE, null) ?: "Connection is not secure"
    }

    fun setConnectionIsNotSecure(value: String) {
        preferences?.edit()?.putString(CONNECTION_IS_NOT_SECURE, value)?.apply()
    }

    fun getRetryIn(): String {
        return preferences?.getString(RETRY_IN, null) ?: "Retry in"
    }

    fun setRetryIn(value: String) {
        preferences?.edit()?.putString(RETRY_IN, value)?.apply()
    }

    fun getSeconds(): String {
        return preferences?.getString(SECONDS, null) ?: "seconds"
    }

    fun setSeconds(value: String) {
        preferences?.edit()?.putString(SECONDS, value)?.apply()
    }


    fun getConnecting(): String {
        return preferences?.getString(CONNECTING, null) ?: "Connecting"
    }

    fun setConnecting(value: String) {
        preferences?.edit()?.putString(CONNECTING, value)?.apply()
    }

    fun getDisconnecting(): String {
        return preferences?.getString(DISCONNECTING, null) ?: "Disconnecting"
    }

    fun setDisconnecting(value: String) {
        preferences?.edit()?.putString(DISCONNECTING, value)?.apply()
    }

    fun getYourConnectionIsSecure(): String {
        return preferences?.getString(YOUR_CONNECTION_IS_SECURE, null) ?: "Your connection is secure now for hour"
    }

    fun setYourConnectionIsSecure(value: String) {
        preferences?.edit()?.putString(YOUR_CONNECTION_IS_SECURE, value)?.apply()
    }

    fun getEnableVpnToProtect(): String {
        return preferences?.getString(ENABLE_VPN_TO_PROTECT, null) ?: "Enable VPN to protect the connection"
    }

    fun setEnableVpnToProtect(value: String) {
        preferences?.edit()?.putString(ENABLE_VPN_TO_PROTECT, value)?.apply()
    }

    fun getGoToApp(): String {
        return preferences?.getString(GO_TO_APP, null) ?: "Go to the app and turn on the VPN to surf the internet safely"
    }

    fun setGoToApp(value: String) {
        preferences?.edit()?.putString(GO_TO_APP, value)?.apply()
    }

    fun getReconnect(): String {
        // The fallback contains a newline, so it shows as two lines; a stored replacement keeps
        // whatever line breaks it was given.
        return preferences?.getString(RECONNECT, null) ?: "VPN has been disabled.\nTap to reconnect"
    }

    fun setReconnect(value: String) {
        preferences?.edit()?.putString(RECONNECT, value)?.apply()
    }

    /**
     * Reads its own key, separate from the one getReconnect uses, so setting either text leaves
     * the other unchanged.
     */
    fun getTReconnect(): String {
        return preferences?.getString(T_RECONNECT, null) ?: "Reconnect"
    }

    fun setTReconnect(value: String) {
        preferences?.edit()?.putString(T_RECONNECT, value)?.apply()
    }

}
