package com.zenlelix

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue

/** The backend and push service on the addresses the app's settings name, answered by MockWebServer. */
class Backend : ExternalResource() {
    private val server = MockWebServer()
    var authCode = 200
    var authStatus = 1
    @Volatile
    var msgCount = 0
    val pushes = LinkedBlockingQueue<String>()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/checkAuth" -> MockResponse().setResponseCode(authCode)
                    .setBody("""{"status":$authStatus,"message":"Plan inactive"}""")
                "/api/addMsgCount" -> MockResponse().setBody("""{"status":1,"today_Count":"41"}""").also { msgCount++ }
                else -> MockResponse().also { pushes.add(request.path + " " + request.body.readUtf8()) }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 8080)
    }

    override fun after() = server.shutdown()
}

/** Runs the main looper until [done] holds or [millis] pass, while the backend answers on OkHttp's threads. */
fun idleUntil(millis: Long = 5000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > deadline) return
        Thread.sleep(20)
    }
}

/** A phone provider (contacts, call log) that answers queries from the test's rows. */
class FakeProvider(private val rows: (Uri, Array<String>?) -> Cursor) : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        rows(uri, selectionArgs)
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/** Scrolls through a list with one recycled row, as RecyclerView does, handing [visit] each row once bound. */
fun RecyclerView.scroll(visit: (Int, View) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    val rowAdapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    val holder = rowAdapter.createViewHolder(this, 0)
    for (row in 0 until rowAdapter.itemCount) {
        rowAdapter.bindViewHolder(holder, row)
        visit(row, holder.itemView)
    }
}

fun RecyclerView.names() = mutableListOf<String>().also { names ->
    scroll { _, view -> names.add(view.findViewById<TextView>(R.id.tvName).text.toString()) }
}
