/*
 * Watches the call log from a foreground service and forwards every change to the static
 * MainActivity.smsSenderInterface, which decides whether to text; nothing happens while that is
 * null. onCreate registers the observer and onDestroy removes it, while onStartCommand either
 * broadcasts a permission request and stops, or shows a low-importance notification, goes
 * foreground and runs one check at once.
 */
package com.zenlelix.Services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.CallLog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zenlelix.MainActivity
import com.zenlelix.R

/** Runs in the foreground and checks the call log for a new caller whenever it changes. */
class MyService : Service() {
    /**
     * The Handler on the main looper makes onChange run on the main thread.
     */
    private val callLogObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            MainActivity.smsSenderInterface?.sendSms()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Passing true also reports changes to URIs below the calls table.
        contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The dashboard asks the user for it and starts the service again on a grant.
            sendBroadcast(Intent("com.zenlelix.Services.REQUEST_PERMISSION").setPackage(packageName))
            // Stopping here with START_NOT_STICKY keeps the system from recreating the service on
            // its own before the grant.
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .build()
        startForeground(1, notification)
        // The first check only records the latest caller.
        MainActivity.smsSenderInterface?.sendSms()
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(callLogObserver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "auto_reply"
    }
}
