/*
 * Inflates activity_main with no parent and finds its six views once: the back, add-message,
 * block-list and add-block controls, the pull-to-refresh wrapper and the contact list.
 */
package com.zenlelix.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenlelix.R

/** The view binding of activity_main.xml, which no Android Gradle plugin generates here. */
class ActivityMainBinding private constructor(val root: View) {
    val imgBack: View = root.findViewById(R.id.imgBack)
    val imgAddTextMessage: View = root.findViewById(R.id.imgAddTextMessage)
    val imgBlockList: View = root.findViewById(R.id.imgBlockList)
    val btnAddBlock: View = root.findViewById(R.id.btnAddBlock)
    val pullRefresh: SwipeRefreshLayout = root.findViewById(R.id.pullRefresh)
    val rvContact: RecyclerView = root.findViewById(R.id.rvContact)

    companion object {
        // Construction fails if any of the six ids is missing, since every field is non-null.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
