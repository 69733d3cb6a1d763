/*
 * Shows the contacts whose numbers are on the stored block list and lets the user tick rows to
 * take off it. On creation it reads the block list as a JSON array of numbers from shared
 * preferences and reads every contact as JSON from the intent. It sorts the contacts by name and
 * keeps those whose number is listed. The adapter and the remove button share blockListArrayList,
 * where isBlocked means ticked for removal. After removal the number list is written back under
 * the same key, and the main screen's refresh hook runs if set.
 */
package com.zenlelix

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.zenlelix.Models.ContactModel
import com.zenlelix.Utility.SharedPreferencesData
import com.zenlelix.databinding.ActivityBlockUserListBinding

class BlockUserListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBlockUserListBinding
    var contactAdapter : BlockContactAdapter? = null
    val contactList = ArrayList<ContactModel>()
    val blockListArrayList : ArrayList<ContactModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBlockUserListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val gson = Gson()
        val blockListJson = SharedPreferencesData.readString(this, "blockListData", "")
        val phoneNumberList : List<String>
        val numberListType = object : TypeToken<List<String>>() {}.type
        val blockList = ArrayList<String>()
        if(blockListJson!="")
        {
            phoneNumberList = gson.fromJson(blockListJson, numberListType)
            blockList.addAll(phoneNumberList)
        }
        contactList.clear()
        val contactListJson = intent.getStringExtra("contactList")
        val contactListType = object : TypeToken<List<ContactModel>>() {}.type
        if (contactListJson != "") {
            val contact = gson.fromJson<List<ContactModel>>(contactListJson, contactListType)
            contactList.addAll(contact)
        }
        if (contactList.size>1)
            contactList.sortBy { it.name }
        blockListArrayList.clear()
        for(item in contactList)
        {
            if(blockList.contains(item.phoneNumber))
            {
                // Every row starts unticked, because on this screen the flag marks a row chosen
                // for removal, not its block status.
                item.isBlocked = false
                blockListArrayList.add(item)
            }
        }
        setAdapter(blockListArrayList)
        binding.btnRemoveBlock.setOnClickListener {
            var count = 0
            // The index only advances past kept items, because after removeAt the next item slides
            // into the same index. For example, with rows 0 and 1 of three ticked, both are
            // removed at index 0 and each is notified as removed at 0; then the third row is kept.
            while(count<blockListArrayList.size)
            {
                val model = blockListArrayList[count]
                if (model.isBlocked) {
                    model.isBlocked = false
                    blockListArrayList.removeAt(count)
                    blockList.remove(model.phoneNumber)
                    contactAdapter?.notifyItemRemoved(count)
                } else {
                    model.isBlocked = false
                    count++
                }
            }
            // The pruned number list replaces the stored one whole, even when nothing was ticked.
            val json = Gson().toJson(blockList)
            SharedPreferencesData.writeString(this, "blockListData", json)
            MainActivity.refreshDataInterface?.refresh()
        }
    }

    fun setAdapter(contactList: ArrayList<ContactModel>) {
        contactAdapter = BlockContactAdapter(contactList)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.rvBlockUser.layoutManager = layoutManager
        binding.rvBlockUser.adapter = contactAdapter
    }


}
