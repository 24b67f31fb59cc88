/*
 * Signs the user in by saving the typed username and password to SessionManager and validating
 * them through TmvApi in a lifecycle coroutine, then opening MainActivity. Saved credentials
 * prefill the fields and start an automatic attempt on create. Failures split three ways: an
 * expired account opens AccountActivity in expired mode on a cleared task, an unauthorized
 * response clears the saved credentials, and anything else shows a retry message. setLoading locks
 * the inputs while a request runs.
 */
package com.belletia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belletia.R
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvApiException
import java.net.HttpURLConnection
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    private lateinit var login: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        session = SessionManager(this)

        user = findViewById(R.id.username)
        pass = findViewById(R.id.password)
        progress = findViewById(R.id.progress)
        error = findViewById(R.id.error)
        login = findViewById(R.id.loginButton)

        user.setText(session.username)
        pass.setText(session.password)
        login.setOnClickListener { doLogin() }
        // Any editor action on the password field starts a login and returns true to consume the
        // event.
        pass.setOnEditorActionListener { _, _, _ -> doLogin(); true }

        // The automatic attempt stays silent on blank fields instead of showing the prompt.
        if (session.hasCredentials()) doLogin(auto = true)
    }

    private fun doLogin(auto: Boolean = false) {
        // Only the username is trimmed; the password is used exactly as typed.
        val u = user.text.toString().trim()
        val p = pass.text.toString()
        if (u.isBlank() || p.isBlank()) {
            if (!auto) error.text = "Informe usuário e senha."
            return
        }

        // Credentials are saved before the request because TmvApi is built from the session, not
        // from these local values.
        session.save(u, p)
        setLoading(true)
        lifecycleScope.launch {
            try {
                TmvApi(session).validateLogin()
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                finish()
            } catch (exc: TmvApiException) {
                // The expired check comes first, so a 403 always leads to the expired screen even
                // without the tmv_expired code.
                if (exc.apiCode == "tmv_expired" || exc.httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    goExpired()
                } else if (exc.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 removes the stored credentials before re-enabling the form.
                    session.clearCredentials()
                    error.text = "Usuário ou senha inválidos."
                    setLoading(false)
                    user.requestFocus()
                } else {
                    error.text = "Não foi possível entrar agora. Tente novamente."
                    setLoading(false)
                    user.requestFocus()
                }
            } catch (exc: Exception) {
                // Any non-API exception, such as a network error, ends here with a connection
                // hint.
                error.text = "Não foi possível entrar agora. Verifique a conexão e tente novamente."
                setLoading(false)
                user.requestFocus()
            }
        }
    }

    private fun goExpired() {
        // Clearing the task with a new task means Back cannot return to this login screen.
        startActivity(
            Intent(this, AccountActivity::class.java)
                .putExtra(AccountActivity.EXTRA_EXPIRED_MODE, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    private fun setLoading(v: Boolean) {
        progress.visibility = if (v) View.VISIBLE else View.GONE
        login.isEnabled = !v
        user.isEnabled = !v
        pass.isEnabled = !v
        // The error text is cleared only when loading starts, so failure messages stay visible
        // afterwards.
        if (v) error.text = ""
    }
}
