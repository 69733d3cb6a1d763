/*
 * Inflates the block-list layout with no parent and finds its list and remove view once, so
 * screens reach them as fields.
 */
package com.zenlelix.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zenlelix.R

/** The view binding of activity_block_user_list.xml, which no Android Gradle plugin generates here. */
class ActivityBlockUserListBinding private constructor(val root: View) {
    val rvBlockUser: RecyclerView = root.findViewById(R.id.rvBlockUser)
    val btnRemoveBlock: View = root.findViewById(R.id.btnRemoveBlock)

    companion object {
        // A layout missing either id makes this fail, since both fields are non-null.
        fun inflate(inflater: LayoutInflater) =
            ActivityBlockUserListBinding(inflater.inflate(R.layout.activity_block_user_list, null, false))
    }
}
