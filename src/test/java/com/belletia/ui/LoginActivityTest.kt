/*
 * Drives LoginActivity by typing into its fields and clicking login, then checks the screen
 * reached and the stored credentials. A paid account reaches MainActivity and a blank password is
 * refused without a request. A wrong password clears the credentials and re-enables the button. An
 * unpaid account ends in expired mode, and stored credentials sign in with no typing.
 */
package com.belletia.ui

import android.widget.EditText
import android.widget.TextView
import com.belletia.PortalTest
import com.belletia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class LoginActivityTest : PortalTest() {
    private fun typeAndLogin(user: String, pass: String): LoginActivity {
        val activity = Host.launch(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.username).setText(user)
        activity.findViewById<EditText>(R.id.password).setText(pass)
        activity.findViewById<TextView>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun goodCredentialsOfAPaidAccountOpenMain() {
        paid.add("demo")
        typeAndLogin("demo", password("demo"))
        assertTrue(Host.awaitNext() is MainActivity)
        assertTrue(session.hasCredentials())
    }

    @Test
    fun blankPasswordShowsTheMessageAndSendsNothing() {
        val activity = typeAndLogin("demo", "")
        assertEquals("Informe usuário e senha.", activity.findViewById<TextView>(R.id.error).text.toString())
        assertFalse(session.hasCredentials())
        // The blank check runs before any network call, so the portal's request log stays empty.
        assertTrue(portal.requests.isEmpty())
    }

    @Test
    fun wrongPasswordShowsTheMessageAndClearsTheCredentials() {
        val activity = typeAndLogin("demo", "errada")
        val error = activity.findViewById<TextView>(R.id.error)
        assertTrue(Host.waitUntil { error.text.toString() == "Usuário ou senha inválidos." })
        assertFalse(session.hasCredentials())
        assertTrue(activity.findViewById<TextView>(R.id.loginButton).isEnabled)
    }

    @Test
    fun anUnpaidAccountEndsInTheExpiredAccountScreen() {
        typeAndLogin("carla", password("carla"))
        var screen = Host.awaitNext()
        // Other screens may open on the way, so the loop skips ahead until the account screen
        // appears.
        while (screen !is AccountActivity && screen != null) screen = Host.awaitNext()
        val renewal = screen!!.findViewById<TextView>(R.id.renewalText)
        // The renewal text is filled only after the account loads, hence the wait.
        assertTrue(Host.waitUntil { renewal.text.startsWith("ASSINATURA VENCIDA") })
        assertTrue(screen.intent.getBooleanExtra(AccountActivity.EXTRA_EXPIRED_MODE, false))
    }

    @Test
    fun storedCredentialsSignInByThemselves() {
        signIn()
        Host.launch(LoginActivity::class.java)
        // No fields are touched; the stored credentials alone lead to MainActivity.
        assertTrue(Host.awaitNext() is MainActivity)
    }
}
