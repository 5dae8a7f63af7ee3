package com.melnomex.androidgodsmenu.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The menu's choices, kept in the app's SharedPreferences so that they outlive the service.
 */
object PreferenceStore {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("androidgodsmenu", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun getFloat(key: String, defaultValue: Float): Float = preferences.getFloat(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun putFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }
}
