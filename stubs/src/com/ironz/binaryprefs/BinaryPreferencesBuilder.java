// Small working replacement for binaryprefs' builder (outside code, not served here): the store
// it builds hands on to Android's SharedPreferences of the same name.
package com.ironz.binaryprefs;

import android.content.Context;

public final class BinaryPreferencesBuilder {
    private final Context context;
    private String name = "default";

    public BinaryPreferencesBuilder(Context context) {
        this.context = context;
    }

    public BinaryPreferencesBuilder name(String name) {
        this.name = name;
        return this;
    }

    public Preferences build() {
        return new Preferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
