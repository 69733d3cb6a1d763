package com.zenlelix.Utility

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.zenlelix.R
import com.zenlelix.Services.MyService
import com.zenlelix.ZenlelixApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object Constants {
    fun logout(context: Context) {
        SharedPreferencesData.prefs(context).edit().clear().apply()
        context.stopService(Intent(context, MyService::class.java))
        // This program has no login screen to go back to, so the app's screens close.
        (context as? Activity)?.finishAffinity()
    }

    /** Whole days from today to a "yyyy-MM-dd" date; negative once it has passed. */
    fun daysUntilExpiry(date: String): Long = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date))

    /** Posts a push notification for the device token to the push address, off the main thread. */
    fun sendNotification(token: String, title: String, body: String) {
        val json = Gson().toJson(mapOf("token" to token, "title" to title, "body" to body))
        val request = Request.Builder()
            .url(ZenlelixApp.instance.getString(R.string.push_url))
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                OkHttpClient().newCall(request).execute().close()
            } catch (e: IOException) {
                Log.e("sendNotification", "" + e.message)
            }
        }
    }

    /** A daily alarm at midnight that starts the day's message count again. */
    fun scheduleTimeCheck(context: Context) {
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val operation = PendingIntent.getBroadcast(
            context, 0, Intent(context, TimeCheckReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)
            .setRepeating(AlarmManager.RTC_WAKEUP, midnight, AlarmManager.INTERVAL_DAY, operation)
    }

    class TimeCheckReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            SharedPreferencesData.writeString(context, "todayMsgCount", "0")
        }
    }
}
