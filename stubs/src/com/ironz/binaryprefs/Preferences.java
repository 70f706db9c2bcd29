// Small working replacement for binaryprefs' store (outside code, not served here), on Android's
// SharedPreferences.
package com.ironz.binaryprefs;

import android.content.SharedPreferences;

public final class Preferences {
    private final SharedPreferences preferences;

    Preferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
