package com.belletia

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.tmv.SessionManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PortalStub

/**
 * Runs each test against a fresh stand-in portal. The stand-in answers every account as unpaid;
 * the accounts in [paid] are paid for these tests alone.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest {
    protected val paid = mutableSetOf<String>()
    protected lateinit var portal: PortalStub
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val session get() = SessionManager(app)

    @Before
    fun startPortal() {
        portal = object : PortalStub() {
            override fun isPaid(username: String) = username in paid
        }.start()
    }

    @After
    fun stopPortal() = portal.stop()

    protected fun password(user: String): String {
        val accounts = portal.data.getJSONArray("accounts")
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }
            .first { it.getString("username") == user }.getString("password")
    }

    /** Stores the account's credentials, as a past sign-in would have; paid unless told. */
    protected fun signIn(user: String = "demo", isPaid: Boolean = true) {
        if (isPaid) paid.add(user)
        session.save(user, password(user))
    }

    /** Another TV of the same account takes its access, through the portal's claim call. */
    protected fun claimFromAnotherTv(user: String = "demo", deviceName: String = "TV da Sala") {
        val query = mapOf("username" to user, "password" to password(user), "device_id" to "tv-outra-sala-0001",
            "device_type" to "TV", "device_name" to deviceName)
            .entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val url = URL(System.getProperty("tmv.base.url") + "/wp-json/tmv/v2/iptv/access/claim?" + query)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        check(connection.responseCode == 200) { "claim: HTTP ${connection.responseCode}" }
        connection.disconnect()
    }

    /** The tiles of a grid or row, bound by its own adapter. */
    protected fun tiles(grid: RecyclerView): List<TextView> {
        val adapter = grid.adapter!!
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(grid, adapter.getItemViewType(position))
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.title) ?: holder.itemView.findViewById(R.id.genreTitle)
        }
    }

    protected fun titles(grid: RecyclerView) = tiles(grid).map { it.text.toString() }
}
