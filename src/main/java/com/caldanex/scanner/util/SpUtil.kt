/*
 * Wraps one lazily built Tray AppPreferences store behind typed get and put calls keyed by string.
 * init must run first to keep the application context; the first later access then builds the
 * store, and every call after that reuses it. Getters without a default return false, 0, 0f or an
 * empty string when a key is absent.
 */
package com.caldanex.scanner.util

import android.content.Context
import net.grandcentrix.tray.AppPreferences

object SpUtil {

    private var context: Context? = null
    private var prefs: AppPreferences? = null

    /**
     * Throws if init has not run yet, so a get, put or remove before init fails instead of
     * building the store. The second null check inside the lock stops two racing threads from each
     * building one.
     */
    private val preferences: AppPreferences
        get() {
            if (SpUtil.context == null) {
                throw RuntimeException("Please initialize Context")
            }

            if (prefs == null) {
                synchronized(AppPreferences::class.java) {
                    if (prefs == null) {
                        prefs = AppPreferences(context!!)
                    }
                }
            }
            return prefs!!
        }

    fun getBoolean(key: String): Boolean {
        return this.preferences.getBoolean(key, false)
    }

    fun getBooleanOrDefault(key: String, defaultVal: Boolean): Boolean {
        return this.preferences.getBoolean(key, defaultVal)
    }

    fun getFloat(key: String): Float {
        return this.preferences.getFloat(key, 0f)
    }

    fun getInt(key: String): Int {
        return this.getIntOrDefault(key, 0)
    }

    fun getIntOrDefault(key: String, defaultVal: Int): Int {
        return this.preferences.getInt(key, defaultVal)
    }

    fun getLong(key: String): Long {
        return this.preferences.getLong(key, 0)
    }

    fun getString(key: String): String {
        return this.preferences.getString(key, "")!!
    }

    fun init(context: Context) {
        SpUtil.context = context.applicationContext
    }

    fun putBoolean(key: String, value: Boolean) {
        this.preferences.put(key, value)
    }

    fun putFloat(key: String, value: Float) {
        this.preferences.put(key, value)
    }

    fun putInt(key: String, value: Int) {
        this.preferences.put(key, value)
    }

    fun putLong(key: String, value: Long) {
        this.preferences.put(key, value)
    }

    fun putString(key: String, value: String) {
        this.preferences.put(key, value)
    }

    fun remove(key: String) {
        this.preferences.remove(key)
    }
}
