package com.zenlelix

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenlelix.Utility.SharedPreferencesData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app under Robolectric, its host here, as Android starts it from the launcher,
 * and prints what the screen shows. The token option stands for the larger program's login.
 * mvn test -Dtest=AppLauncher [-Dtoken=TOKEN]; not a test, so the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("token")?.let { SharedPreferencesData.writeString(app, "token", it) }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        idleUntil(10_000) {
            ShadowDialog.getLatestDialog() != null || ShadowToast.getLatestToast() != null ||
                activity.isFinishing || shadowOf(app).peekNextStartedService() != null
        }
        println("== screen: ${activity.title}" + if (activity.isFinishing) " (closed)" else "")
        show(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            show(it.window!!.decorView)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        shadowOf(app).peekNextStartedService()?.let { println("== started: ${it.component!!.className}") }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
