/*
 * Tests the auto reply end to end under Robolectric: a FakeProvider serves the calls list as the
 * call log, the Backend rule answers auth, count and push requests, and the shadow SmsManager
 * records each text. Each test starts the dashboard and service, changes the call log, then checks
 * what was texted, counted or pushed; @Before resets state that outlives a test, stores a token
 * and grants the three permissions the flow checks.
 */
package com.zenlelix

import android.Manifest
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.os.Looper
import android.provider.CallLog
import android.telephony.SmsManager
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.zenlelix.Services.MyService
import com.zenlelix.Utility.SharedPreferencesData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AutoReplyTest {
    @get:Rule
    val backend = Backend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The log starts with one caller, which the service's first check only records, so no test
     * expects a text for it.
     */
    private val calls = mutableListOf<String?>("5550001")
    private val sms = shadowOf(SmsManager.getDefault())

    @Before
    fun phone() {
        // This flag is a field on a singleton, so it keeps its value from one test to the next
        // unless reset.
        SharedPreferencesData.isFirstTime = true
        sms.clearLastSentTextMessageParams()
        SharedPreferencesData.writeString(app, "token", "abc")
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.FOREGROUND_SERVICE_LOCATION
        )
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, FakeProvider { _, _ ->
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE))
                .apply { calls.forEachIndexed { i, number -> addRow(arrayOf<Any?>(number, 1000L - i, 30, CallLog.Calls.MISSED_TYPE)) } }
        })
    }

    /** A call lands in the call log, newest first, and its provider tells the observers. */
    private fun call(number: String?) {
        calls.add(0, number)
        app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun startService() = Robolectric.buildService(MyService::class.java).create().startCommand(0, 1).get()

    @Test
    fun savedMessageGoesToEachNewCallerInPartsAndIsCounted() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        val message = "Sorry I missed your call. I am driving and will call you back soon. Thanks for waiting."
        dialog.findViewById<TextInputLayout>(R.id.edtMessage).editText!!.setText(message)
        dialog.findViewById<View>(R.id.positive_button).performClick()
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        startService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the first check only 5550001 is in the log, so nothing is texted.
        assertNull(sms.lastSentTextMessageParams)

        calls.add(0, "5550002")
        // The looper is not idled here, so the loop below can catch each part as it is sent.
        app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        // The message has 87 characters, so chunked(70) gives parts of 70 and 17 and two texts are
        // expected.
        for (text in message.chunked(70)) {
            sms.clearLastSentTextMessageParams()
            // Runs up to 20 main-looper tasks, stopping once this part is recorded.
            repeat(20) { if (sms.lastSentTextMessageParams == null) shadowOf(Looper.getMainLooper()).runOneTask() }
            assertEquals("5550002", sms.lastSentTextMessageParams.destinationAddress)
            assertEquals(text, sms.lastSentTextMessageParams.text)
        }
        // Two parts should give two addMsgCount calls, and the dashboard shows the backend's
        // today_Count of "41".
        idleUntil { backend.msgCount == 2 && dashboard.binding.tvCount.text == "41" }
        assertEquals(2, backend.msgCount)
        assertEquals("41", dashboard.binding.tvCount.text)
    }

    @Test
    fun blockedWithheldAndAlreadyTextedCallersGetNothing() {
        SharedPreferencesData.writeString(app, "txtMessage", "Busy")
        SharedPreferencesData.writeString(app, "blockListData", """["5550003"]""")
        SharedPreferencesData.writeString(app, "sentSmsList", """["5550004"]""")
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        startService()

        call("5550003")
        call("5550004")
        // A null and an empty number, as a withheld caller leaves, must get nothing either.
        call(null)
        call("")
        assertNull(sms.lastSentTextMessageParams)
        call("5550005")
        assertEquals("5550005", sms.lastSentTextMessageParams.destinationAddress)
    }

    @Test
    fun missingForegroundPermissionIsAskedForThenStartsTheService() {
        shadowOf(app).denyPermissions(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.start()
        // Clearing the started services makes the later assertion see only a start caused by the
        // grant.
        shadowOf(app).clearStartedServices()

        val service = startService()
        // Idling delivers the service's broadcast, which makes the dashboard request the
        // permission with code 123.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(123, shadowOf(dashboard).lastRequestedPermission.requestCode)

        // A denial only shows a toast; a grant then starts the service again.
        dashboard.onRequestPermissionsResult(123, arrayOf(Manifest.permission.FOREGROUND_SERVICE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Foreground service permission denied", ShadowToast.getTextOfLatestToast())
        dashboard.onRequestPermissionsResult(123, arrayOf(Manifest.permission.FOREGROUND_SERVICE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun planReminderIsPushedTheDayBeforeAndOnTheDay() {
        SharedPreferencesData.writeString(app, "fcmToken", "device-1")
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // One day ahead and the expiry day itself each send one push, read from the backend's
        // queue.
        for ((days, text) in listOf(1L to "Tomorrow your plan expires", 0L to "Today your plan expires")) {
            SharedPreferencesData.writeString(app, "planExpiryDate", LocalDate.now().plusDays(days).toString())
            dashboard.sendSms()
            assertEquals(
                """/push {"token":"device-1","title":"Auto Messenger Plan","body":"$text"}""",
                backend.pushes.poll(5, TimeUnit.SECONDS)
            )
        }
        // Three days ahead is outside both cases, so no push comes within a second.
        SharedPreferencesData.writeString(app, "planExpiryDate", LocalDate.now().plusDays(3).toString())
        dashboard.sendSms()
        assertNull(backend.pushes.poll(1, TimeUnit.SECONDS))
    }
}
