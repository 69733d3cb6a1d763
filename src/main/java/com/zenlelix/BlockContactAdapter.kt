/*
 * Binds a list of contacts to recycled rows, each showing a name, a phone number and a check box.
 * The box is filled from each contact's isBlocked flag and writes back into it. So the list passed
 * in also records which rows the user ticked, and a caller reads those ticks from the same
 * objects, either through getBlockList or through its own reference.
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
 * The list is held by reference, not copied, so an owner that adds or removes entries must send
 * the matching notify call before the next layout.
 */
class BlockContactAdapter(val contacts: ArrayList<ContactModel>) :
    RecyclerView.Adapter<BlockContactAdapter.MyViewHolder>() {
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
        // Only the model changes here. The row already shows the new state, so no notify call is
        // made.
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
     * Returns the same list the adapter displays, with isBlocked reflecting the current box
     * states.
     */
    fun getBlockList(): ArrayList<ContactModel> {
        return contacts
    }
}
