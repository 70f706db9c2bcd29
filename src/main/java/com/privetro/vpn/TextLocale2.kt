/*
 * Keeps four title and content text pairs in a binary preferences store, each pair exposed as a
 * read/write String property. Call initialize with a Context first to open the store under NAME.
 * Each getter reads its own key. Each setter writes only its own key.
 */
package com.privetro.vpn

import android.content.Context
import com.ironz.binaryprefs.BinaryPreferencesBuilder
import com.ironz.binaryprefs.Preferences

/**
 * Before initialize runs, getters return the built-in fallback text and setters do nothing.
 * Afterwards a key never set reads as null from getString, so it gets the fallback too.
 */
object TextLocale2 {
    private var preferences: Preferences? = null
    /**
     * This is the store name passed to the builder, so changing it opens a different store and
     * earlier saved text is no longer found.
     */
    private var NAME = "textlocale"
    /**
     * Each key string identifies one stored value, so renaming a key leaves the old value unread
     * and its property returns the fallback.
     */
    private var TITLE1 = "title1"
    private var CONTENT1 = "content1"
    private var TITLE2 = "title2"
    private var CONTENT2 = "content2"
    private var TITLE3 = "title3"
    private var CONTENT3 = "content3"
    private var TITLE4 = "title4"
    private var CONTENT4 = "content4"

    /**
     * A second call replaces the store reference with a new instance built for the same name.
     */
    fun initialize(context: Context) {
        preferences = BinaryPreferencesBuilder(context)
            .name(NAME)
            .build()
    }

    var title1: String
        get() = preferences?.getString(TITLE1, null) ?: "Lunar VPN"
        set(value) { preferences?.edit()?.putString(TITLE1, value)?.apply() }

    var content1: String
        get() = preferences?.getString(CONTENT1, null) ?: "Check your privacy"
        set(value) { preferences?.edit()?.putString(CONTENT1, value)?.apply() }

    var title2: String
        get() = preferences?.getString(TITLE2, null) ?: "Lunar VPN"
        set(value) { preferences?.edit()?.putString(TITLE2, value)?.apply() }

    var content2: String
        get() = preferences?.getString(CONTENT2, null) ?: "Check your network settings"
        set(value) { preferences?.edit()?.putString(CONTENT2, value)?.apply() }

    var title3: String
        get() = preferences?.getString(TITLE3, null) ?: "Lunar VPN"
        set(value) { preferences?.edit()?.putString(TITLE3, value)?.apply() }

    var content3: String
        get() = preferences?.getString(CONTENT3, null) ?: "Scan suspicious apps"
        set(value) { preferences?.edit()?.putString(CONTENT3, value)?.apply() }

    var title4: String
        get() = preferences?.getString(TITLE4, null) ?: "Lunar VPN"
        set(value) { preferences?.edit()?.putString(TITLE4, value)?.apply() }

    var content4: String
        get() = preferences?.getString(CONTENT4, null) ?: "Scan your apps permissions"
        set(value) { preferences?.edit()?.putString(CONTENT4, value)?.apply() }
}
