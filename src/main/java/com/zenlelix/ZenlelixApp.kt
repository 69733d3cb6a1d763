package com.zenlelix

import android.app.Application

/** Keeps the application, for settings read where no context is handed in (the push address). */
class ZenlelixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: ZenlelixApp
    }
}
