/*
 * Binds a list of contacts to recycled rows, each showing a name, a phone number and a check box
 * tied to the contact's isBlocked flag. Ticking or clearing a box writes straight into that
 * contact object. Because the adapter keeps the caller's list by reference, the caller sees the
 * selection on the same objects, either through getBlockList or through its own reference.
 */
package com.zenlelix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenlelix.Models.ContactModel

/**
 * Entries added or removed by the owner only show after the matching notify call.
 */
class ContactAdapter(val contacts: ArrayList<ContactModel>) :
    RecyclerView.Adapter<ContactAdapter.MyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.contact_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = contacts[position]
        holder.nameTextView.text = model.name
        holder.phoneNumberTextView.text = model.phoneNumber
        // A recycled holder still has the listener of the contact it showed before; it is taken
        // off so that setting the box below doesn't write into that contact.
        holder.checkBlock.setOnCheckedChangeListener(null)
        holder.checkBlock.isChecked = model.isBlocked
        // The listener changes the model only; the row already shows the state, so no notify call
        // follows.
        holder.checkBlock.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                model.isBlocked = true
            } else {
                model.isBlocked = false
            }
        }
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.tvName)
        val phoneNumberTextView: TextView = itemView.findViewById(R.id.tvNumber)
        val checkBlock: CheckBox = itemView.findViewById(R.id.checkBlock)
    }

    /**
     * The same list the adapter displays, with each isBlocked flag matching the last state of its
     * box.
     */
    fun getBlockList(): ArrayList<ContactModel> {
        return contacts
    }
}
