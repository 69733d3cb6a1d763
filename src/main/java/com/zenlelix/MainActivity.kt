/*
 * Shows the device's contacts that have phone numbers, minus any number in a blocked list stored
 * as a JSON string array under the "blockListData" preference, and lets the user add marked
 * contacts to that list. Every load goes through checkIsBlock, which asks for READ_CONTACTS if
 * needed, reads contacts on the IO dispatcher behind a progress dialog, filters out stored numbers
 * on the main thread and rebuilds the RecyclerView adapter. contactsList holds the visible rows
 * and contactsListAll the full loaded list; both hold the same ContactModel objects, so isBlocked
 * flags set while filtering also reach the copy sent to the block list screen. Permission results,
 * pull-to-refresh and the refresh callback all start the same load again.
 */
package com.zenlelix

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.zenlelix.Models.ContactModel
import com.zenlelix.Models.RefreshDataInterface
import com.zenlelix.Services.MyService
import com.zenlelix.Services.SmsSenderInterface
import com.zenlelix.Utility.SharedPreferencesData
import com.zenlelix.databinding.ActivityMainBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), RefreshDataInterface {
    companion object {
        /**
         * Companion fields are static, so they live beyond any one activity instance and are
         * shared with every class that reads them.
         */
        var refreshDataInterface: RefreshDataInterface? = null
        var smsSenderInterface: SmsSenderInterface? = null
        var startServiceDataInterface: RefreshDataInterface.startServiceData? = null
        /**
         * Request codes let onRequestPermissionsResult tell which request an answer belongs to; a
         * grant reloads the list for 124, 125 and 126, while 123 starts MyService.
         */
        const val PERMISSION_REQUEST_CODE = 123
        const val PERMISSION_REQUEST_CODE_SMS = 124
        const val PERMISSION_REQUEST_READ_CALL_LOG = 125
        const val PERMISSION_REQUEST_READ_CONTACTS = 126
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until the first finished load, so the ?. calls in the block button do nothing
     * before then.
     */
    var contactAdapter: ContactAdapter? = null
    lateinit var progressDialog: ProgressDialog
    /**
     * Visible rows: set to each freshly read list and then stripped of stored numbers, so after a
     * load it holds only contacts not yet blocked.
     */
    var contactsList = ArrayList<ContactModel>()
    /**
     * Full list from the last load, blocked numbers included; it is cleared and refilled in place
     * rather than replaced.
     */
    var contactsListAll = ArrayList<ContactModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The companion field keeps a reference to this activity, until it is destroyed, so that
        // other classes can reach it through RefreshDataInterface.
        refreshDataInterface = this
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.imgBack.setOnClickListener { onBackPressed() }
        // Merges the marked contacts into the stored list, saves it, then drops the newly blocked
        // rows from the screen.
        binding.btnAddBlock.setOnClickListener {
            val gson = Gson()
            var json = SharedPreferencesData.readString(this, "blockListData", "")
            val numberListType = object : TypeToken<List<String>>() {}.type
            val blockedNumbers: MutableList<String> = mutableListOf<String>()
            if (json != "") {
                val storedNumbers: MutableList<String> = gson.fromJson(json, numberListType)
                blockedNumbers.addAll(storedNumbers)
            }
            // Example: with stored [111] and rows A 222 marked and B 333 unmarked, the list
            // becomes [111, 222]; removing 333 changes nothing because it was never stored.
            // Numbers are matched as exact strings.
            for (contactItem in contactsList) {
                // A number is added only when its contact is marked blocked and not yet stored.
                // It is taken out again only when no marked contact in the list has that number.
                if (contactItem.isBlocked && !blockedNumbers.contains(contactItem.phoneNumber)) {
                    blockedNumbers.add(contactItem.phoneNumber)
                } else if (contactsList.none { it.isBlocked && it.phoneNumber == contactItem.phoneNumber }) {
                    blockedNumbers.remove(contactItem.phoneNumber)
                }
            }
            // Written back on every tap, even when the list did not change.
            json = gson.toJson(blockedNumbers)
            SharedPreferencesData.writeString(this, "blockListData", json)
            // i moves on only when a row stays, because removeAt shifts the next row into slot i;
            // notifyItemRemoved gets that same index, which is the row's position after earlier
            // removals. In the example A goes at index 0, and B, now at 0, stays with isBlocked
            // false.
            var i = 0
            while (i < contactsList.size) {
                if (blockedNumbers.contains(contactsList[i].phoneNumber)) {
                    contactsList[i].isBlocked = true
                    contactsList.removeAt(i)
                    contactAdapter?.notifyItemRemoved(i)
                } else {
                    contactsList[i].isBlocked = false
                    i++
                }
            }
            SharedPreferencesData.showToast(this, "Blocked successfully.")
        }
        binding.imgAddTextMessage.setOnClickListener { CustomDialog(this, false).show() }
        binding.imgBlockList.setOnClickListener {
            val gson = Gson()
            // The full list, blocked entries included, is handed to the block list screen as a
            // JSON string extra.
            val contactList = gson.toJson(contactsListAll)
            val intent =
                Intent(this, BlockUserListActivity::class.java)
            intent.putExtra("contactList", contactList)
            startActivity(intent)
        }
        binding.pullRefresh.setOnRefreshListener {
            // Points contactsList at the full list first; once the load ends, checkIsBlock
            // replaces it with a freshly read list. The spinner is stopped at once, and the
            // progress dialog covers the wait instead.
            contactsList = contactsListAll
            checkIsBlock()
            binding.pullRefresh.isRefreshing = false
        }

        // First load. If READ_CONTACTS is not granted yet, this only asks for it, and the grant
        // callback starts the load again.
        checkIsBlock()
    }

    /**
     * Permission results, pull-to-refresh and refresh all come through here.
     */
    fun checkIsBlock() {
        loadContactsAndSetAdapter(this)
    }

    fun loadContactsAndSetAdapter(context: Context) {
        val mainActivity = this

        // The read itself moves to IO inside readContacts, and the callback runs back on Main, so
        // the lists and views below are changed on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            readContacts(mainActivity) { contactList ->
                contactsList = contactList
                contactsListAll.clear()
                contactsListAll.addAll(contactList) // Save the complete list

                val gson = Gson()
                // Read again on each load, so blocks saved by the button since the last load take
                // effect.
                val json = SharedPreferencesData.readString(context, "blockListData", "")
                val numberListType = object : TypeToken<List<String>>() {}.type

                // When the read returns the given default, no filtering is done and every loaded
                // contact is shown.
                if (json != "") {
                    val storedNumbers = gson.fromJson<MutableList<String>>(json, numberListType)
                    val blockedNumbers = mutableListOf<String>().apply { addAll(storedNumbers) }

                    var i = 0
                    while (i < contactsList.size) {
                        // Removed contacts keep isBlocked true inside contactsListAll, which
                        // shares the same objects. Example: rows Ann 111 and Bob 222 with stored
                        // [222] leave only Ann on screen.
                        if (blockedNumbers.contains(contactsList[i].phoneNumber)) {
                            contactsList[i].isBlocked = true
                            contactsList.removeAt(i)
                            // Don't increment `i` because the next item has moved up into the current index
                        } else {
                            contactsList[i].isBlocked = false
                            i++ // Increment only if no item was removed
                        }
                    }
                }

                // A new adapter and layout manager are built on every load, so the earlier adapter
                // and its row state are dropped.
                setAdapter(contactsList)
            }
        }
    }

    fun setAdapter(contactList: ArrayList<ContactModel>) {
        contactAdapter =
            ContactAdapter(contactList)
        val linearLayoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.rvContact.layoutManager = linearLayoutManager
        binding.rvContact.adapter = contactAdapter
    }

    @SuppressLint("Range")
    private fun fetchCallLogs() {
        val cursor = contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            null,
            null,
            null,
            "${CallLog.Calls.DATE} DESC"
        )

        cursor?.use {
            val numberColumn = it.getColumnIndex(CallLog.Calls.NUMBER)
            val dateColumn = it.getColumnIndex(CallLog.Calls.DATE)
            val durationColumn = it.getColumnIndex(CallLog.Calls.DURATION)
            val typeColumn = it.getColumnIndex(CallLog.Calls.TYPE)

            while (it.moveToNext()) {
                val phoneNumber = it.getString(numberColumn)
                val callDate = it.getLong(dateColumn)
                val callDuration = it.getInt(durationColumn)
                val callType = it.getInt(typeColumn)
            }
        }
    }

    /**
     * Without the permission it only sends the request and never calls callback; if the user
     * denies it, no adapter is ever set.
     */
    private fun readContacts(context: Context, callback: (ArrayList<ContactModel>) -> Unit) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context as Activity, arrayOf(android.Manifest.permission.READ_CONTACTS), PERMISSION_REQUEST_READ_CONTACTS)
        } else {
            // Show progress dialog while loading contacts
            progressDialog = ProgressDialog(context).apply {
                setMessage("Loading contacts...")
                setCancelable(false)
                show()
            }

            // Use CoroutineScope to load contacts in the background
            CoroutineScope(Dispatchers.Main).launch {
                val contacts = withContext(Dispatchers.IO) {
                    readContactsInBackground(context)
                }
                // A screen closed during the load has lost its window and views: it is left alone.
                if (isDestroyed) return@launch
                progressDialog.dismiss()
                callback(contacts)
            }
        }
    }

    /**
     * Builds one entry per phone number: each contact row with a positive HAS_PHONE_NUMBER
     * triggers a second query of Phone rows filtered by CONTACT_ID. Example: Ann with two numbers
     * yields two entries, each carrying her name.
     */
    private fun readContactsInBackground(context: Context): ArrayList<ContactModel> {
        val contactsList = ArrayList<ContactModel>()
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    // Indices are looked up for each row, and a row is skipped when any of the
                    // three columns is missing.
                    val contactId = it.getColumnIndex(ContactsContract.Contacts._ID)
                    val contactDisplayName = it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                    val hasPhoneNumberIndex = it.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                    if (contactId >= 0 && contactDisplayName >= 0 && hasPhoneNumberIndex >= 0) {
                        val id = it.getString(contactId)
                        val name = it.getString(contactDisplayName)
                        val hasPhoneNumber = it.getInt(hasPhoneNumberIndex)
                        if (hasPhoneNumber > 0) {
                            val phones = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                arrayOf(id),
                                null
                            )
                            phones?.use { phoneCursor ->
                                val phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                if (phoneIndex != -1) {
                                    while (phoneCursor.moveToNext()) {
                                        // Only surrounding whitespace is removed; inner spaces and
                                        // dashes stay, and the block list compares these strings
                                        // exactly.
                                        val phoneNumber = phoneCursor.getString(phoneIndex)
                                        contactsList.add(
                                            ContactModel(
                                                name,
                                                phoneNumber.trim()
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                } while (it.moveToNext())
            }
        }
        cursor?.close()

        // Sorting first means the duplicate pass keeps rows in name order and keeps the first of
        // each equal group.
        contactsList.sortBy { it.name }

        // Remove duplicate contacts
        val uniqueContactsList = ArrayList<ContactModel>()
        // contains relies on ContactModel equality, so that equality decides what counts as a
        // duplicate; each check scans the kept list, so the cost grows with the square of the
        // contact count.
        for (contact in contactsList) {
            if (!uniqueContactsList.contains(contact)) {
                uniqueContactsList.add(contact)
            }
        }

        return uniqueContactsList
    }

    private fun onContactsLoaded(contacts: ArrayList<ContactModel>) {
        // Hide the progress dialog and replace both lists with the loaded contacts
        if (::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        contactsListAll.clear()
        contactsListAll.addAll(contacts) // Save the complete list
        contactsList.clear()
        contactsList.addAll(contacts)
    }

    /**
     * Reloads from the contacts provider the same way as the first load, without first pointing
     * contactsList at the full list as pull-to-refresh does.
     */
    override fun refresh() { checkIsBlock() }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while it still points at this instance, so a newer MainActivity that has
        // already registered itself stays registered.
        if (refreshDataInterface === this) refreshDataInterface = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is read; an empty array, as after a cancelled request, is treated
        // like a denial.
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // MyService is started only after the grant for request code 123.
                    startService(Intent(this, MyService::class.java))
                } else {
                    // Permission denied, handle it
                    Toast.makeText(
                        this,
                        "Foreground service permission denied",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            PERMISSION_REQUEST_CODE_SMS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkIsBlock()
                } else {
                    // Permission denied, handle it
                    Toast.makeText(
                        this,
                        "Foreground service permission denied",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // A grant reloads the list; a denial leaves the current list as it is, with no
            // message.
            PERMISSION_REQUEST_READ_CALL_LOG -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkIsBlock()
                }
            }

            // This answers the request made in readContacts; on grant the load starts over and now
            // gets past the permission check to the contact query.
            PERMISSION_REQUEST_READ_CONTACTS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkIsBlock()
                }
            }
        }
    }
}
