/*
 * Opens the message dialog from the main screen's add-message view and checks its live part count,
 * that an empty save is refused and that a real one is stored.
 */
package com.zenlelix

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.zenlelix.Utility.SharedPreferencesData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun countsMessagePartsRefusesEmptyAndSaves() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.imgAddTextMessage).performClick()
        // The cast fails the test if the latest dialog is not a CustomDialog.
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        val message = dialog.findViewById<TextInputLayout>(R.id.edtMessage).editText!!

        assertEquals("Message Count: 0", dialog.tvMessageCount.text)
        message.setText("x".repeat(70))
        assertEquals("Message Count: 1", dialog.tvMessageCount.text)
        message.setText("x".repeat(71))
        // 70 characters fit one part and 71 need two, so the count is the length divided by 70,
        // rounded up.
        assertEquals("Message Count: 2", dialog.tvMessageCount.text)

        message.setText("")
        dialog.findViewById<View>(R.id.positive_button).performClick()
        assertEquals("Please enter message", ShadowToast.getTextOfLatestToast())
        // A refused save keeps the dialog open and stores nothing under txtMessage.
        assertTrue(dialog.isShowing)
        assertEquals("", SharedPreferencesData.readString(app, "txtMessage", ""))

        message.setText("Busy, will call back")
        dialog.findViewById<View>(R.id.positive_button).performClick()
        // A saved message closes the dialog and is stored as typed.
        assertFalse(dialog.isShowing)
        assertEquals("Busy, will call back", SharedPreferencesData.readString(app, "txtMessage", ""))
    }
}
