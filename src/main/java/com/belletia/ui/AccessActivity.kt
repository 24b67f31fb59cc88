/*
 * Lets this TV take back the account's single viewing slot. The screen is started through
 * intentFor with the state and active device of a TmvAccessInfo, shows which device holds access,
 * and on the claim button calls TmvApi.claimAccess in the lifecycle scope. The answer picks the
 * next screen: an active access leads to MainActivity, a 401 to login, expiry or 403 to the
 * account screen in expired mode. Each move clears the task, so back cannot return here.
 */
package com.belletia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belletia.R
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvAccessInfo
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvApiException
import kotlinx.coroutines.launch

/**
 * Shown when this TV has no access because another TV holds it; the claim button takes the
 * access back for this TV.
 */
class AccessActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var claim: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access)
        session = SessionManager(this)
        // Missing extras become empty strings, so any state other than transferred shows the
        // in-use message and a blank device name shows the unknown label.
        val state = intent.getStringExtra(EXTRA_STATE).orEmpty()
        val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME).orEmpty()
        val deviceType = intent.getStringExtra(EXTRA_DEVICE_TYPE).orEmpty()

        findViewById<TextView>(R.id.accessTitle).text = "Conta em uso em outro aparelho"
        findViewById<TextView>(R.id.accessMessage).text =
            if (state == "transferred") "O acesso desta conta foi transferido para outra TV. Apenas uma TV pode assistir por vez."
            else "Esta conta está em uso em outro aparelho. Apenas uma TV pode assistir por vez."
        // The device type is added in parentheses only when it is not blank, so a blank type
        // leaves just the device name.
        findViewById<TextView>(R.id.activeDevice).text =
            "Aparelho ativo: " + deviceName.ifBlank { "desconhecido" } + if (deviceType.isNotBlank()) " ($deviceType)" else ""
        claim = findViewById(R.id.claimButton)
        claim.setOnClickListener { claimAccess() }
        // Focus starts on the button so that the remote's select key claims at once.
        claim.requestFocus()
    }

    private fun claimAccess() {
        // The button stays disabled while the request runs so repeated presses cannot send
        // overlapping claims; finally turns it back on whatever the outcome.
        claim.isEnabled = false
        lifecycleScope.launch {
            try {
                val access = TmvApi(session).claimAccess()
                if (access.active) {
                    go(Intent(this@AccessActivity, MainActivity::class.java))
                } else {
                    Toast.makeText(this@AccessActivity, "Não foi possível liberar o acesso nesta TV.", Toast.LENGTH_LONG).show()
                }
            } catch (e: TmvApiException) {
                // Same routing as the other screens: 401 to login, expiry to the account screen.
                when {
                    // The 401 branch is tested first, so a rejected password goes to login even if
                    // the body also carries tmv_expired.
                    e.httpCode == 401 -> {
                        session.clearCredentials()
                        go(Intent(this@AccessActivity, LoginActivity::class.java))
                    }
                    e.apiCode == "tmv_expired" || e.httpCode == 403 ->
                        go(Intent(this@AccessActivity, AccountActivity::class.java).putExtra(AccountActivity.EXTRA_EXPIRED_MODE, true))
                    else -> Toast.makeText(this@AccessActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                Toast.makeText(this@AccessActivity, "Não foi possível liberar o acesso agora. Verifique a conexão.", Toast.LENGTH_LONG).show()
            } finally {
                claim.isEnabled = true
            }
        }
    }

    private fun go(target: Intent) {
        // Clearing the task removes this screen and every earlier one, so the target becomes the
        // only screen in the task.
        startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        private const val EXTRA_STATE = "tmv_access_state"
        private const val EXTRA_DEVICE_NAME = "tmv_access_device_name"
        private const val EXTRA_DEVICE_TYPE = "tmv_access_device_type"

        fun intentFor(context: Context, access: TmvAccessInfo): Intent =
            Intent(context, AccessActivity::class.java)
                .putExtra(EXTRA_STATE, access.state)
                .putExtra(EXTRA_DEVICE_NAME, access.activeDeviceName)
                .putExtra(EXTRA_DEVICE_TYPE, access.activeDeviceType)
    }
}
