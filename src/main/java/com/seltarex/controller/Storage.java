/*
 * Wraps one private SharedPreferences file, opened once in the constructor, with typed read and
 * write methods for subclasses. Each store method writes its single value through a fresh editor
 * and commit, so the write is done before the method returns.
 */
package com.seltarex.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage in the SharedPreferences of the given name.
 */
public class Storage {
    private final SharedPreferences preferences;

    public Storage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected boolean receiveBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    protected void storeBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * A missing key gives null.
     */
    protected String receiveString(String key) {
        return preferences.getString(key, null);
    }

    protected void storeString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * A missing key gives 0, so a stored 0 and no value read the same.
     */
    protected long receiveLong(String key) {
        return preferences.getLong(key, 0);
    }

    protected void storeLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
