/*
 * Checks the one-TV-per-account rule that the periodic check of the base activity enforces. A
 * claim by another TV sends the screen to AccessActivity, whose button takes access back. A free
 * slot is claimed and then kept by heartbeats. A check still running when the screen stops
 * schedules nothing more until the screen starts again. Auth and payment failures route to login
 * or to the account screen.
 */
package com.belletia.ui

import android.view.View
import android.widget.TextView
import com.belletia.PortalTest
import com.belletia.R
import com.belletia.tmv.TmvApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.Host

/** One TV per account: the periodic check of TmvBaseActivity, and AccessActivity. */
class AccessActivityTest : PortalTest() {
    /**
     * Two and a half seconds of the Host clock is enough for the first periodic check to fire.
     */
    private fun periodicCheck() = Host.advance(Duration.ofMillis(2_500))

    @Test
    fun accessTakenByAnotherTvIsClaimedBack() {
        signIn()
        claimFromAnotherTv(deviceName = "TV da Sala")
        Host.launch(MainActivity::class.java)
        periodicCheck()
        val access = Host.awaitNext() as AccessActivity
        assertTrue(access.findViewById<TextView>(R.id.activeDevice).text.contains("TV da Sala"))

        access.findViewById<View>(R.id.claimButton).performClick()
        assertTrue(Host.awaitNext() is MainActivity)
        assertTrue(runBlocking { TmvApi(session).heartbeatAccess() }.active)
    }

    @Test
    fun anAvailableAccessIsClaimedAndAnActiveOneKeptByHeartbeat() {
        signIn()
        Host.launch(MainActivity::class.java)
        periodicCheck()
        assertTrue(Host.waitUntil { portal.requests.any { it.contains("/access/claim") } })
        // The next check is posted only once the claim's answer is back, so the clock moves in steps.
        assertTrue(Host.waitUntil { Host.advance(Duration.ofSeconds(1)); portal.requests.any { it.contains("/access/heartbeat") } })
        // No further screen was started, so a normal claim followed by a heartbeat never reroutes.
        assertEquals(null, Host.next())
    }

    @Test
    fun aCheckInFlightWhenTheScreenStopsPostsNoMoreUntilItStartsAgain() {
        signIn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        periodicCheck()
        screen.pause().stop()
        assertTrue(Host.waitUntil { portal.requests.any { it.contains("/access/claim") } })
        // While the screen is stopped, no heartbeat may appear within the wait, even with the
        // clock moving a second on each poll.
        assertFalse(Host.waitUntil(2_000) { Host.advance(Duration.ofSeconds(1)); portal.requests.any { it.contains("/access/heartbeat") } })
        screen.start()
        assertTrue(Host.waitUntil { Host.advance(Duration.ofSeconds(1)); portal.requests.any { it.contains("/access/heartbeat") } })
    }

    @Test
    fun aRejectedPasswordSendsToLoginAndExpirySendsToTheAccountScreen() {
        signIn()
        Host.launch(CatalogActivity::class.java)
        // Emptying the paid set makes the portal answer the next check as unpaid.
        paid.clear()
        periodicCheck()
        val account = Host.awaitNext() as AccountActivity
        assertTrue(account.intent.getBooleanExtra(AccountActivity.EXTRA_EXPIRED_MODE, false))

        signIn()
        // Changing the password on the portal makes the saved credentials fail. Other screens may
        // start before login, so the loop skips ahead to it.
        portal.data.getJSONArray("accounts").getJSONObject(0).put("password", "trocada")
        Host.launch(GenreActivity::class.java)
        periodicCheck()
        var screen = Host.awaitNext()
        while (screen != null && screen !is LoginActivity) screen = Host.awaitNext()
        assertTrue(screen is LoginActivity)
        assertFalse(session.hasCredentials())
    }
}
