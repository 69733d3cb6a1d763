/*
 * Tests the contact list and block list against a FakeProvider that serves the contacts pairs as
 * the phone's contacts: Zoe and Ann share 333, and Amy with 111 appears twice. The main screen is
 * reached through the dashboard's view, rows are read and ticked with the scroll helpers, and
 * blocked numbers are checked in the stored blockListData JSON.
 */
package com.zenlelix

import android.Manifest
import android.database.MatrixCursor
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zenlelix.Utility.SharedPreferencesData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A count of 0 lets await return at once; the last test sets 1 to hold the contacts query
     * until released.
     */
    private var loading = CountDownLatch(0)
    private val contacts = listOf("Zoe" to "333", "Amy" to "111", "Bob" to "222", "Amy" to "111", "Ann" to "333")

    @Before
    fun phoneContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, FakeProvider { uri, args ->
            if (uri == Contacts.CONTENT_URI) {
                loading.await()
                MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER))
                    .apply { contacts.forEachIndexed { id, (name, _) -> addRow(arrayOf<Any>(id, name, 1)) } }
            } else {
                // For the phone-number query the first selection argument is the contact's _ID,
                // which is its index in contacts.
                MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf(contacts[args!![0].toInt()].second)) }
            }
        })
    }

    private fun openContactList(): Pair<MainActivity, RecyclerView> {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        dashboard.binding.imgContactList.performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvContact)
        // Contacts load asynchronously, so the test waits until the adapter is set.
        idleUntil { list.adapter != null }
        return main to list
    }

    private fun tick(list: RecyclerView, vararg rows: Int) =
        list.scroll { row, view -> if (row in rows) view.findViewById<CheckBox>(R.id.checkBlock).performClick() }

    @Test
    fun blockingTickedContactsStoresThemAndTakesThemOffTheList() {
        val (main, list) = openContactList()
        // Rows are sorted by name and the repeated Amy with 111 shows once.
        assertEquals(listOf("Amy", "Ann", "Bob", "Zoe"), list.names())

        // Ann shares Zoe's number, so Zoe goes off the list with her.
        tick(list, 0, 1)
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
        // The block list shows every contact whose number is stored, Zoe included through the
        // shared 333.
        assertEquals(listOf("Amy", "Ann", "Zoe"), blocked.names())

        tick(blocked, 0)
        blockList.findViewById<View>(R.id.btnRemoveBlock).performClick()

        assertEquals(listOf("Ann", "Zoe"), blocked.names())
        // Unblocking Amy removes 111 from storage, and the contact list reloads on its own, so the
        // test waits for two rows.
        assertEquals("""["333"]""", SharedPreferencesData.readString(app, "blockListData", ""))
        idleUntil { list.names().size == 2 }
        assertEquals(listOf("Amy", "Bob"), list.names())
    }

    @Test
    fun closingTheListWhileContactsLoadLeavesItsViewsAlone() {
        loading = CountDownLatch(1)
        // setup runs the load, whose query now waits on the latch, and destroy closes the screen
        // before it returns.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.destroy()
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        loading.countDown()
        // The load hands its result to the main thread, which then runs it.
        repeat(500) { if (mainLooper.isIdle) Thread.sleep(10) }
        mainLooper.idle()
        // A null adapter shows the late result was not applied to the destroyed screen.
        assertNull(main.get().findViewById<RecyclerView>(R.id.rvContact).adapter)
    }
}
