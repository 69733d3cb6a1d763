/*
 * Reads and writes strings and integers in one private preferences file named zenlelix, shows
 * short toasts, and holds a first-time flag that lives only as long as the process.
 */
package com.zenlelix.Utility

import android.content.Context
import android.widget.Toast

object SharedPreferencesData {
    private const val PREFS_NAME = "zenlelix"

    /** True until the auto reply's first check has recorded the latest caller. */
    var isFirstTime = true

    fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun readString(context: Context, key: String, defaultValue: String): String? =
        prefs(context).getString(key, defaultValue)

    /**
     * apply commits to memory at once and writes to disk in the background, so a read right after
     * already sees the value.
     */
    fun writeString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    fun readInteger(context: Context, key: String, defaultValue: Int): Int =
        prefs(context).getInt(key, defaultValue)

    fun writeInteger(context: Context, key: String, value: Int) =
        prefs(context).edit().putInt(key, value).apply()

    fun showToast(context: Context, message: String) =
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
