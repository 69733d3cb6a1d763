/*
 * Tests how the dashboard reacts to the backend's checkAuth reply, which the Backend rule builds
 * from authCode and authStatus, and to its logout view. Each test stores a token first; since the
 * reply comes back on OkHttp threads and its callback then runs on the main looper, tests wait
 * with idleUntil.
 */
package com.zenlelix

import android.app.AlarmManager
import android.os.Looper
import com.zenlelix.Services.MyService
import com.zenlelix.Utility.SharedPreferencesData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    @get:Rule
    val backend = Backend()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = SharedPreferencesData.writeString(app, "token", "abc")

    private fun startDashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    @Test
    fun signedInWithoutMessageOpensDialogAndSchedulesDailyReset() {
        startDashboard()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        // Status 1 with no saved message opens the message dialog.
        assertTrue(ShadowDialog.getLatestDialog() is CustomDialog)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The alarm's first time is the next local midnight, computed the same way as the app
        // does.
        assertEquals(midnight, alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        SharedPreferencesData.writeString(app, "todayMsgCount", "12")
        // Sending the alarm's PendingIntent broadcasts to TimeCheckReceiver, and idling runs it,
        // resetting the count from "12" to "0".
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("0", SharedPreferencesData.readString(app, "todayMsgCount", ""))
    }

    @Test
    fun otherStatusShowsTheServerMessage() {
        // A status of 0 shows the server's message instead of the dialog.
        backend.authStatus = 0
        startDashboard()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Plan inactive", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun unauthorizedLogsOut() {
        // A 401 answer clears the stored data, so the token reads back as the default, and closes
        // the screen.
        backend.authCode = 401
        val dashboard = startDashboard()
        idleUntil { dashboard.isFinishing }
        assertTrue(dashboard.isFinishing)
        assertEquals("", SharedPreferencesData.readString(app, "token", ""))
    }

    @Test
    fun logoutButtonClearsDataStopsServiceAndCloses() {
        SharedPreferencesData.writeString(app, "txtMessage", "Busy, will call back")
        val dashboard = startDashboard()
        dashboard.binding.imgLogout.performClick()
        // Logout closes the screen at once and stops MyService.
        assertTrue(dashboard.isFinishing)
        assertEquals("", SharedPreferencesData.readString(app, "txtMessage", ""))
        assertEquals(MyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
