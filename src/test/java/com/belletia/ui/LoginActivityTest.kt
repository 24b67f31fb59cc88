package com.belletia.ui

import android.widget.EditText
import android.widget.TextView
import com.belletia.R
import com.belletia.tmv.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun blankPasswordShowsTheMessageAndSendsNothing() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username).setText("ana")
        activity.findViewById<TextView>(R.id.loginButton).performClick()

        assertEquals("Informe usuário e senha.", activity.findViewById<TextView>(R.id.error).text.toString())
        assertFalse(SessionManager(activity).hasCredentials())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
