/*
 * Inflates the dashboard layout with no parent and finds its count text and its contact-list and
 * logout views once.
 */
package com.zenlelix.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.zenlelix.R

/** The view binding of activity_dashboard.xml, which no Android Gradle plugin generates here. */
class ActivityDashboardBinding private constructor(val root: View) {
    val tvCount: TextView = root.findViewById(R.id.tvCount)
    val imgContactList: View = root.findViewById(R.id.imgContactList)
    val imgLogout: View = root.findViewById(R.id.imgLogout)

    companion object {
        // A layout missing any of these ids makes inflate fail, as every field is non-null.
        fun inflate(inflater: LayoutInflater) =
            ActivityDashboardBinding(inflater.inflate(R.layout.activity_dashboard, null, false))
    }
}
