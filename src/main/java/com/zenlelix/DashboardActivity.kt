/*
 * Runs the screen that, once the server accepts the session, starts a background service and, when
 * called back through the SMS sender interface, texts the saved message to the newest caller in
 * the call log. On create it puts itself into MainActivity's static callback fields, then checks
 * auth with Retrofit; a status of 1 schedules a time check and starts MyService if a message is
 * saved. sendSms first warns about plan expiry, then moves through a permission chain: SEND_SMS,
 * then READ_CALL_LOG, then reading the newest call. A number is texted only if it is not blocked,
 * has not been texted before and differs from the stored first number. Each sent part reports to
 * the server, which returns today's message count for the screen.
 */
package com.zenlelix

import android.Manifest
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.zenlelix.APIs.RequestAPIs
import com.zenlelix.APIs.Utility
import com.zenlelix.Models.LoginResponseDataModel
import com.zenlelix.Models.RefreshDataInterface
import com.zenlelix.Services.MyService
import com.zenlelix.Services.SmsSenderInterface
import com.zenlelix.Utility.Constants
import com.zenlelix.Utility.SharedPreferencesData
import com.zenlelix.databinding.ActivityDashboardBinding

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity(), SmsSenderInterface,
    RefreshDataInterface.startServiceData {
    lateinit var binding : ActivityDashboardBinding
    lateinit var loginProgress: ProgressDialog
    private var phoneNumber: String = ""
    private var previousPhoneNumber: String = ""
    /**
     * In-memory copy of the "sentSmsList" preference. fetchLatestCallLog replaces it from storage
     * when the stored string is non-empty, and appends to it before each send, so a number is
     * texted at most once while that list is kept.
     */
    val numberArray = java.util.ArrayList<String>()

    /**
     * Runs on the main thread; sendMessage queues the SMS parts here. onDestroy removes every
     * pending callback, so parts not yet sent are dropped if the activity is destroyed first.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Answers a broadcast with this action by asking for the foreground-service-location
     * permission. The answer comes back to onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE, which starts MyService on a grant.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.zenlelix.Services.REQUEST_PERMISSION") {
                ActivityCompat.requestPermissions(
                    this@DashboardActivity,
                    arrayOf(Manifest.permission.FOREGROUND_SERVICE_LOCATION),
                    MainActivity.PERMISSION_REQUEST_CODE
                )
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Other code reaches sendSms and start through these static fields on MainActivity, so
        // they must be set before the service calls back.
        MainActivity.smsSenderInterface = this
        MainActivity.startServiceDataInterface = this

        loginProgress = ProgressDialog(this)
        loginProgress.setMessage("Loading.....")
        loginProgress.setCancelable(false)

        // Asynchronous: the service starts, or the dialog opens, only later, inside the Retrofit
        // callback.
        checkAuth()
        binding.imgContactList.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        binding.imgLogout.setOnClickListener {
            Constants.logout(this)
        }

        // Shows the last count stored by addMsgCount, or "0" when none has been saved yet.
        binding.tvCount.text = SharedPreferencesData.readString(this, "todayMsgCount", "0")

    }

    /**
     * Registers the receiver only on API 26 and above. RECEIVER_NOT_EXPORTED keeps it from
     * receiving broadcasts sent by other apps. The service is then started on every API level.
     */
    fun startService(){
        // Register the permission receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(permissionReceiver, IntentFilter("com.zenlelix.Services.REQUEST_PERMISSION"),
                RECEIVER_NOT_EXPORTED
            )
        }
        startService(Intent(this, MyService::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws if the receiver was never registered, for example below
            // API 26 or when startService never ran. The catch absorbs that, so destruction still
            // goes on to clear the handler.
            unregisterReceiver(permissionReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Entry point for the SMS flow. A day count of 1 sends a "tomorrow" push and 0 sends a "today"
     * push; any other value, or an empty expiry date, sends none. Sending then needs SEND_SMS; if
     * it is missing, a grant resumes at sendSMS through PERMISSION_REQUEST_CODE_SMS.
     */
    override fun sendSms() {
        val expiryDate = SharedPreferencesData.readString(this, "planExpiryDate", "")

        if (expiryDate != null && expiryDate.isNotEmpty()){
            val daysLeft = Constants.daysUntilExpiry(expiryDate)
            if (daysLeft == 1L){
                val fcmToken = SharedPreferencesData.readString(this, "fcmToken", "")
                fcmToken?.let {
                    Constants.sendNotification(it, "Auto Messenger Plan", "Tomorrow your plan expires")
                }
            }else if (daysLeft == 0L){
                val fcmToken = SharedPreferencesData.readString(this, "fcmToken", "")
                fcmToken?.let {
                    Constants.sendNotification(it, "Auto Messenger Plan", "Today your plan expires")
                }
            }
        }

        if (checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            sendSMS()
        } else {
            requestPermissions(arrayOf(Manifest.permission.SEND_SMS), MainActivity.PERMISSION_REQUEST_CODE_SMS)
        }
    }

    private fun fetchLatestCallLog() {
        // Sorting by DATE descending puts the newest call in the first row. Only that row is read.
        val cursor = contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            null,
            null,
            null,
            CallLog.Calls.DATE + " DESC"
        )

        cursor?.use {
            if (it.moveToFirst()) {
                val numberIndex = it.getColumnIndex(CallLog.Calls.NUMBER)
                val dateIndex = it.getColumnIndex(CallLog.Calls.DATE)
                val durationIndex = it.getColumnIndex(CallLog.Calls.DURATION)
                val typeIndex = it.getColumnIndex(CallLog.Calls.TYPE)

                // A missing column gives index -1. In that case nothing is read and nothing is
                // sent.
                if (numberIndex != -1 && dateIndex != -1 && durationIndex != -1 && typeIndex != -1) {
                    // A null number becomes "", which the isNotEmpty check below stops from being
                    // texted.
                    phoneNumber = it.getString(numberIndex) ?: ""
                    val callDate = it.getLong(dateIndex)
                    val callDuration = it.getInt(durationIndex)
                    val callType = it.getInt(typeIndex)
                    val gson = Gson()

                    val listStringSms = SharedPreferencesData.readString(this, "sentSmsList", "")
                    val typeSms: Type = object : TypeToken<List<String>>() {}.type
                    // When nothing is stored, numberArray keeps whatever it held from earlier
                    // calls rather than being cleared.
                    if (listStringSms != "") {
                        numberArray.clear()
                        val data : List<String> = gson.fromJson(listStringSms, typeSms)
                        numberArray.addAll(data)
                    }



                    val listString = SharedPreferencesData.readString(this, "blockListData", "")
                    val type: Type = object : TypeToken<List<String>>() {}.type
                    // The block list is rebuilt from storage on every call, so changes saved
                    // elsewhere apply to the next call.
                    val numberArrayCheck: MutableList<String> = ArrayList<String>()
                    if (listString != ""){
                        val data: List<String> = gson.fromJson(listString, type)
                        numberArrayCheck.addAll(data)
                    }


                    val msg = SharedPreferencesData.readString(this, "txtMessage", "")

                    if (msg != null && msg.isNotEmpty()){
                        // On the first pass after the flag is set, the newest number is only
                        // recorded, not texted. Later passes skip a number equal to that record,
                        // and sendMessage clears the record after a send. Example: the newest call
                        // is from A, so A is stored and nothing is sent. The next check still sees
                        // A and skips it. A later call from B, in neither list, is saved, texted,
                        // and the record is cleared.
                        if (SharedPreferencesData.isFirstTime){
                            SharedPreferencesData.isFirstTime = false
                            SharedPreferencesData.writeString(this, "firstNumber", phoneNumber)
                        }else{
                            val value = SharedPreferencesData.readString(this, "firstNumber", "")
                            if (!value.equals(phoneNumber)){
                                if (phoneNumber.isNotEmpty() && !numberArrayCheck.contains(phoneNumber) && !numberArray.contains(phoneNumber)) {
                                    numberArray.add(phoneNumber)
                                    // The sent list is saved before the message goes out, so a
                                    // repeat trigger for the same number is skipped even while the
                                    // parts are still queued.
                                    val jsonString = gson.toJson(numberArray)
                                    SharedPreferencesData.writeString(this, "sentSmsList", jsonString)
                                    sendMessage(phoneNumber)
                                }

                            }
                        }


                    } else{
                        SharedPreferencesData.showToast(this, "Please Enter Message")
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each request code continues a different step of the chain. A denied call-log read stops
        // the flow without any message.
        when (requestCode){
            MainActivity.PERMISSION_REQUEST_CODE ->{
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Starts MyService directly, without the receiver registration that
                    // startService() does.
                    startService(Intent(this, MyService::class.java))
                }else{
                    Toast.makeText(this, "Foreground service permission denied", Toast.LENGTH_SHORT).show()
                }
            }
            MainActivity.PERMISSION_REQUEST_CODE_SMS ->{
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    sendSMS()
                }else{
                    Toast.makeText(this, "Foreground service permission denied", Toast.LENGTH_SHORT).show()
                }
            }
            MainActivity.PERMISSION_REQUEST_READ_CONTACTS ->{
                if (grantResults.isNotEmpty()) {
                    grantResults[0]
                }
            }
            MainActivity.PERMISSION_REQUEST_READ_CALL_LOG ->{
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    fetchLatestCallLog()
                }
            }
        }

    }

    /**
     * Second link of the chain, reached from sendSms or after a SEND_SMS grant. A READ_CALL_LOG
     * grant comes back through onRequestPermissionsResult and continues to fetchLatestCallLog.
     */
    fun sendSMS(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CALL_LOG), MainActivity.PERMISSION_REQUEST_READ_CALL_LOG)
        }else{
            fetchLatestCallLog()
        }
    }

    /**
     * Sends the saved message to number in 70-character parts, each a separate text. Every part is
     * posted with the same 500 ms delay, so they run in posting order about half a second later.
     * The toast and the clearing of firstNumber happen at once, before any part is sent. Each part
     * calls addMsgCount: a 150-character message splits into 70, 70 and 10 characters, giving
     * three count calls.
     */
    fun sendMessage(number : String){

        val smsManager: SmsManager = SmsManager.getDefault()
        val msg = SharedPreferencesData.readString(this, "txtMessage", "")
        if (msg != null && msg.isNotEmpty()){
            val sentIntent = PendingIntent.getBroadcast(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
            val messageParts = splitMessage(msg, 70)
            messageParts.forEach {
                handler.postDelayed({
                    smsManager.sendTextMessage(number, null, it, null, null)
                    addMsgCount()
                }, 500)

            }
            SharedPreferencesData.writeString(this,"firstNumber",  "")
            Toast.makeText(this, "SMS sent to $number", Toast.LENGTH_SHORT).show()
        } else{
            SharedPreferencesData.showToast(this, "Please Enter Message")
        }

    }

    /**
     * Callback from RefreshDataInterface.startServiceData; it leads to the same receiver
     * registration and service start as a successful auth check.
     */
    override fun start() {
        startService()
    }
    /**
     * Cuts the message into consecutive slices of at most segmentSize chars, with the last slice
     * holding the remainder. Example: "abcdefgh" with size 3 gives "abc", "def", "gh". An empty
     * message gives an empty list.
     */
    private fun splitMessage(message: String, segmentSize: Int): List<String> {
        val segments = mutableListOf<String>()
        var startIndex = 0
        while (startIndex < message.length) {
            val endIndex = (startIndex + segmentSize).coerceAtMost(message.length)
            val segment = message.substring(startIndex, endIndex)
            segments.add(segment)
            startIndex = endIndex
        }
        return segments
    }
    private fun checkAuth() {
        val apiService =
            Utility.getRetrofitInstance(this, true)!!.create(RequestAPIs::class.java)
        val call: Call<LoginResponseDataModel> = apiService.checkAuth()
        call.enqueue(object : Callback<LoginResponseDataModel> {
            override fun onResponse(
                call: Call<LoginResponseDataModel>,
                response: Response<LoginResponseDataModel>
            ) {
                Log.d("checkAuth", ": " + response.message())
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        // Status 1 is the only value that schedules the time check and may start
                        // the service. Other statuses show the server's message.
                        if (response.body()!!.status == 1) {
                            Constants.scheduleTimeCheck(this@DashboardActivity)
                            val msg = SharedPreferencesData.readString(this@DashboardActivity, "txtMessage", "")
                            if (msg != null && msg.isNotEmpty()){
                                this@DashboardActivity.startService()
                            }else{
                                // With no saved message the service is not started; the dialog is
                                // shown instead.
                                CustomDialog(this@DashboardActivity, true).show()
                            }


                        } else {
                            Log.e("checkAuth", "" + response.message())
                            Toast.makeText(
                                this@DashboardActivity,
                                "" + response.body()!!.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()

                        }
                    } else {
                        // A 401 logs out whether or not the response counts as successful, and the
                        // toast is shown in both cases.
                        if (response.code() == 401){
                            Constants.logout(this@DashboardActivity)
                        }
                        Toast.makeText(
                            this@DashboardActivity,
                            response.message(),
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                } else {
                    if (response.code() == 401){
                        Constants.logout(this@DashboardActivity)
                    }
                    Toast.makeText(this@DashboardActivity, response.message(), Toast.LENGTH_SHORT)
                        .show()


                }
                // Every response path and the failure path below hide the progress dialog.
                loginProgress.hide()
            }

            override fun onFailure(call: Call<LoginResponseDataModel>, t: Throwable) {
                Log.d("checkAuth", "" + t.message)
                Toast.makeText(this@DashboardActivity, "" + t.message, Toast.LENGTH_SHORT)
                    .show()

                loginProgress.hide()
            }
        })
    }

    /**
     * Called once per sent SMS part. On status 1 it stores the server's today_Count and reads it
     * back into tvCount. The label therefore shows the server's number, not a local increment.
     * Retrofit on Android runs these callbacks on the main thread, so the view can be updated
     * here.
     */
    private fun addMsgCount() {

        val apiService =
            Utility.getRetrofitInstance(this, true)!!.create(RequestAPIs::class.java)
        val call: Call<LoginResponseDataModel> = apiService.addMsgCount()
        call.enqueue(object : Callback<LoginResponseDataModel> {
            override fun onResponse(
                call: Call<LoginResponseDataModel>,
                response: Response<LoginResponseDataModel>
            ) {
                Log.d("addMsgCount", ": " + response.message())
                if (response.isSuccessful) {
                    // Unlike checkAuth, a successful response with no body shows only a toast
                    // here; it never logs out on 401.
                    if (response.body() != null) {
                        if (response.body()!!.status == 1) {

                            SharedPreferencesData.writeString(this@DashboardActivity, "todayMsgCount", response.body()!!.today_Count)
                            binding.tvCount.text = SharedPreferencesData.readString(this@DashboardActivity, "todayMsgCount", "0")

                        } else {
                            Log.e("addMsgCount", "" + response.message())
                            Toast.makeText(
                                this@DashboardActivity,
                                "" + response.body()!!.message,
                                Toast.LENGTH_SHORT
                            )
                                .show()

                        }
                    } else {
                        Toast.makeText(
                            this@DashboardActivity,
                            response.message(),
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                } else {
                    if (response.code() == 401){
                        Constants.logout(this@DashboardActivity)
                    }
                    Toast.makeText(this@DashboardActivity, response.message(), Toast.LENGTH_SHORT)
                        .show()


                }
                loginProgress.hide()
            }

            override fun onFailure(call: Call<LoginResponseDataModel>, t: Throwable) {
                Log.d("addMsgCount", "" + t.message)
                Toast.makeText(this@DashboardActivity, "" + t.message, Toast.LENGTH_SHORT)
                    .show()

                loginProgress.hide()
            }
        })
    }

}
