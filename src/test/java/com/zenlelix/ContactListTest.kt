package com.zenlelix

import android.Manifest
import android.database.MatrixCursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zenlelix.Utility.SharedPreferencesData
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val contacts = listOf("Zoe" to "333", "Amy" to "111", "Bob" to "222", "Amy" to "111")

    @Before
    fun phoneContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, FakeProvider { uri, args ->
            if (uri == Contacts.CONTENT_URI) {
                MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER))
                    .apply { contacts.forEachIndexed { id, (name, _) -> addRow(arrayOf<Any>(id, name, 1)) } }
            } else {
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf(contacts[args!![0].toInt()].second)) }
            }
        })
    }

    private fun openContactList(): Pair<MainActivity, RecyclerView> {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.binding.imgContactList.performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvContact)
        idleUntil { list.adapter != null }
        return main to list
    }

    private fun tick(list: RecyclerView, vararg rows: Int) =
        rows.forEach { list.rows()[it].findViewById<CheckBox>(R.id.checkBlock).performClick() }

    @Test
    fun blockingTickedContactsStoresThemAndTakesThemOffTheList() {
        val (main, list) = openContactList()
        assertEquals(listOf("Amy", "Bob", "Zoe"), list.names())

        tick(list, 0, 2)
        main.findViewById<View>(R.id.btnAddBlock).performClick()

        assertEquals(listOf("Bob"), list.names())
        assertEquals("""["111","333"]""", SharedPreferencesData.readString(app, "blockListData", ""))
    }

    @Test
    fun unblockingFromTheBlockListBringsTheContactBack() {
        SharedPreferencesData.writeString(app, "blockListData", """["111","333"]""")
        val (main, list) = openContactList()
        assertEquals(listOf("Bob"), list.names())

        main.findViewById<View>(R.id.imgBlockList).performClick()
        val blockList = Robolectric.buildActivity(BlockUserListActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val blocked = blockList.findViewById<RecyclerView>(R.id.rvBlockUser)
        assertEquals(listOf("Amy", "Zoe"), blocked.names())

        tick(blocked, 1)
        blockList.findViewById<View>(R.id.btnRemoveBlock).performClick()

        assertEquals(listOf("Amy"), blocked.names())
        assertEquals("""["111"]""", SharedPreferencesData.readString(app, "blockListData", ""))
        idleUntil { list.names().size == 2 }
        assertEquals(listOf("Bob", "Zoe"), list.names())
    }
}
