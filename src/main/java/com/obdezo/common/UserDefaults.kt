/*
 * Thin wrappers over one private SharedPreferences file. Typed getters return the given default
 * when a key is absent, and getString returns null.
 */
package com.obdezo.common

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * App-wide key-value settings kept in SharedPreferences. Objects are stored as Gson JSON, the way
 * their readers parse them back.
 */
object UserDefaults {
    /**
     * init must run before any get or put, or this lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        // The application context is used so the preferences never hold on to an Activity.
        prefs = context.applicationContext.getSharedPreferences("user_defaults", Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * apply writes to disk asynchronously, but a read right after it already sees the new value.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * Objects have no matching getter here; readers call getString and parse the JSON themselves.
     */
    fun putObject(key: String, value: Any) = putString(key, gson.toJson(value))

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
