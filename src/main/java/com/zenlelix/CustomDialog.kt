/*
 * Builds a full-width dialog that back presses and outside touches cannot dismiss, where the user
 * edits a message stored in shared preferences, with a count shown beneath it. The saved text and
 * count are loaded at construction. Each edit recomputes the count and stores it at once, while
 * the text is stored only when the positive button is pressed with a non-empty message. When
 * isDirectOpen is true, saving also calls the main screen's start hook, and the negative button
 * closes the activity and those below it with the same affinity instead of just dismissing.
 */
package com.zenlelix

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.zenlelix.Utility.SharedPreferencesData

class CustomDialog(context: Context, isDirectOpen: Boolean) : Dialog(context) {
    private lateinit var messageEditText : TextInputLayout
    lateinit var tvMessageCount : TextView
    init {
        setContentView(R.layout.custom_dialog_layout)
        setTitle("Custom Dialog")
        messageEditText = findViewById<TextInputLayout>(R.id.edtMessage)
        tvMessageCount = findViewById<TextView>(R.id.tvMessageCount)
        findViewById<TextInputLayout>(R.id.edtMessage).editText?.setText(SharedPreferencesData.readString(context, "txtMessage", ""))
        tvMessageCount.text = "Message Count: " + SharedPreferencesData.readInteger(context, "messageCount", 0)
        messageEditText.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {
                val messageLength = s.length
                // Counts blocks of up to 70 characters, rounding up: 0 gives 0, 1 to 70 give 1, 71
                // gives 2, 141 gives 3.
                val finalCount = if (messageLength > 0) ((messageLength - 1) / 70) + 1 else 0
                // The count is saved on every edit, so it stays stored even if the dialog is then
                // cancelled without saving the text.
                SharedPreferencesData.writeInteger(context, "messageCount", finalCount)
                tvMessageCount.text = "Message Count: $finalCount"
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        findViewById<Button>(R.id.positive_button).setOnClickListener {
            val messageData = findViewById<TextInputLayout>(R.id.edtMessage).editText?.text.toString()
            if (messageData.isNotEmpty()) {
                SharedPreferencesData.writeString(context, "txtMessage", messageData)
                if (isDirectOpen) {
                    MainActivity.startServiceDataInterface!!.start()
                }
                dismiss()
            }
            else{
                SharedPreferencesData.showToast(context,"Please enter message")
            }
        }
        findViewById<Button>(R.id.negative_button)?.setOnClickListener {
            // With isDirectOpen the context must be an Activity, since the cast below depends on
            // it.
            if (isDirectOpen) {
                (context as Activity).finishAffinity()
            } else {
                dismiss()
            }
        }
        // With cancelling disabled, the two buttons are the only way out of the dialog.
        setCancelable(false)
    }

    override fun onStart() {
        super.onStart()
        val params = window?.attributes
        // Width is widened in onStart, once the window exists, since the layout alone does not
        // span the screen.
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = params
    }
    fun getMessage(): String {
        return messageEditText.editText?.text.toString()
    }
}
