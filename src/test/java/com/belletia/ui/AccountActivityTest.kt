/*
 * Checks three things in AccountActivity: the account text built from the portal, logout clearing
 * the credentials and opening login, and expired mode, which hides back and polls the portal until
 * the account is paid.
 */
package com.belletia.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.belletia.PortalTest
import com.belletia.R
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class AccountActivityTest : PortalTest() {
    @Test
    fun showsTheAccountOfThePortal() {
        signIn()
        val text = Host.launch(AccountActivity::class.java).findViewById<TextView>(R.id.accountText)
        // The text is filled only after the asynchronous load, so the test waits for it.
        assertTrue(Host.waitUntil { text.text.isNotEmpty() })
        // The remaining days are computed from today, so the expected text stays right whatever
        // day the test runs.
        val days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-06-30"))
        assertEquals(
            "Usuário: demo\nPlano: Aurora Play Premium\nStatus: Ativa\nValidade: 2027-06-30\nDias restantes: $days",
            text.text.toString(),
        )
    }

    @Test
    fun logoutClearsTheCredentialsAndOpensLogin() {
        signIn()
        val account = Host.launch(AccountActivity::class.java)
        account.findViewById<View>(R.id.logoutButton).performClick()
        assertFalse(session.hasCredentials())
        assertEquals(LoginActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
    }

    @Test
    fun expiredModeRechecksEveryTwentySecondsAndGoesOnOncePaid() {
        signIn(isPaid = false)
        val intent = Intent(app, AccountActivity::class.java).putExtra(AccountActivity.EXTRA_EXPIRED_MODE, true)
        val account = Host.launch(AccountActivity::class.java, intent)
        val renewal = account.findViewById<TextView>(R.id.renewalText)
        assertTrue(Host.waitUntil { renewal.visibility == View.VISIBLE })
        // In expired mode the back control is hidden, and a click on it still does not finish the
        // screen.
        assertEquals(View.GONE, account.findViewById<View>(R.id.back).visibility)
        account.findViewById<View>(R.id.back).performClick()
        assertFalse(account.isFinishing)

        paid.add("demo")
        // After the account is marked paid, moving the clock twenty seconds triggers the next
        // recheck, which opens MainActivity.
        Host.advance(Duration.ofSeconds(20))
        assertTrue(Host.awaitNext() is MainActivity)
    }
}
