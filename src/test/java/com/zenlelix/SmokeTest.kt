package com.zenlelix

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        println("count=" + a.binding.tvCount.text)
        println(a.packageManager.getLaunchIntentForPackage(a.packageName))
    }
}
