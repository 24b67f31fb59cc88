/*
 * Shows the signed-in account's subscription details and sends the user onward based on server
 * checks. onCreate sends users without stored credentials to login; otherwise it builds the API
 * client and the update manager and runs the first check, and onResume repeats that check quietly.
 * loadAccount writes a summary to the screen and then takes one of two paths. It either switches
 * to expired mode, which hides back navigation and shows renewal text, or, only when already in
 * expired mode, leaves for the main or access screen. The checking flag and the handler's single
 * pending poll keep checks from overlapping.
 */
package com.belletia.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.belletia.R
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvAccessInfo
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvApiException
import com.belletia.tmv.TmvUpdateManager
import kotlinx.coroutines.launch

class AccountActivity : AppCompatActivity() {
    private lateinit var session: SessionManager
    private lateinit var api: TmvApi
    private lateinit var updater: TmvUpdateManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set from the launching intent or by enterExpiredMode and never cleared here. Once true, the
     * back button does nothing and a successful check navigates away instead of only refreshing
     * the text.
     */
    private var expiredMode = false
    /**
     * A check that arrives while another is in flight is dropped, not queued. The finally block
     * resets this whatever the outcome.
     */
    private var checking = false

    // Re-checks the subscription periodically while it is expired, so access resumes after renewal
    private val renewalPoll = object : Runnable {
        override fun run() {
            loadAccount(autoRecovery = true)
            // Reposts itself, so each run schedules the next one 20 seconds later until onStop or
            // onDestroy removes it.
            handler.postDelayed(this, 20_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        session = SessionManager(this)
        // Returning here leaves api and updater uninitialized, which is why onResume and onDestroy
        // test isInitialized before using them.
        if (!session.hasCredentials()) {
            goLogin()
            return
        }
        api = TmvApi(session)
        expiredMode = intent.getBooleanExtra(EXTRA_EXPIRED_MODE, false)
        updater = TmvUpdateManager(this)
        updater.register()

        findViewById<View>(R.id.back).setOnClickListener { if (!expiredMode) finish() }
        findViewById<View>(R.id.logoutButton).setOnClickListener {
            session.clearCredentials()
            goLogin()
        }
        loadAccount(autoRecovery = false)
        updater.checkForUpdates()
    }

    override fun onStart() {
        super.onStart()
        // Only expired mode polls. The first poll waits 20 seconds because onResume already runs
        // an immediate check.
        if (expiredMode) {
            handler.removeCallbacks(renewalPoll)
            handler.postDelayed(renewalPoll, 20_000L)
        }
    }

    override fun onStop() {
        handler.removeCallbacks(renewalPoll)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (::updater.isInitialized) updater.onResume()
        // autoRecovery true keeps failures that are not otherwise handled from showing a toast, so
        // background rechecks stay silent.
        if (::api.isInitialized) loadAccount(autoRecovery = true)
    }

    override fun onDestroy() {
        handler.removeCallbacks(renewalPoll)
        if (::updater.isInitialized) updater.unregister()
        super.onDestroy()
    }

    private fun loadAccount(autoRecovery: Boolean) {
        if (checking) return
        checking = true
        lifecycleScope.launch {
            try {
                val summary = api.validateSession()
                val account = summary.account
                findViewById<TextView>(R.id.accountText).text =
                    "Usuário: ${account.username}\n" +
                    "Plano: ${account.plan.ifBlank { "Aurora Play" }}\n" +
                    "Status: ${if (account.subscriptionActive) "Ativa" else "Vencida"}\n" +
                    "Validade: ${account.expiresAt.ifBlank { "Sem data informada" }}\n" +
                    "Dias restantes: ${account.daysRemaining.ifBlank { "—" }}"

                // An inactive subscription stops here before any navigation, even in expired mode,
                // so polling continues until the server reports it active.
                if (!account.subscriptionActive) {
                    enterExpiredMode()
                    return@launch
                }

                findViewById<TextView>(R.id.renewalText).visibility = View.GONE
                findViewById<View>(R.id.back).visibility = View.VISIBLE

                // A check from the normal account screen, manual or on resume, only refreshes the
                // text; navigation happens only when recovering from expired mode.
                if (expiredMode) {
                    // A missing access block counts as active, so an active subscription with no
                    // access details goes straight to the main screen.
                    val access = summary.access ?: TmvAccessInfo(active = true)
                    if (access.active) {
                        goMain()
                    } else if (access.available) {
                        // claimAccess may turn available access into active access; if it does
                        // not, its result is what the access screen shows.
                        val claim = api.claimAccess()
                        if (claim.active) goMain() else goAccess(claim)
                    } else if (!access.active) {
                        goAccess(access)
                    }
                }
            } catch (e: TmvApiException) {
                when {
                    // Checked in order: 401 drops credentials before any expiry test, so an
                    // unauthorized response never enters expired mode. Next, 403 or tmv_expired
                    // both mean expired. Then an attached access block opens the access screen,
                    // and only a non-recovery check shows the message.
                    e.httpCode == 401 -> {
                        session.clearCredentials()
                        goLogin()
                    }
                    e.apiCode == "tmv_expired" || e.httpCode == 403 -> enterExpiredMode()
                    e.access != null -> goAccess(e.access)
                    !autoRecovery -> Toast.makeText(this@AccountActivity, e.message, Toast.LENGTH_LONG).show()
                }
            } catch (_: Exception) {
                if (!autoRecovery) {
                    Toast.makeText(this@AccountActivity, "Não foi possível consultar sua assinatura agora.", Toast.LENGTH_LONG).show()
                }
            } finally {
                checking = false
            }
        }
    }

    private fun enterExpiredMode() {
        expiredMode = true
        findViewById<View>(R.id.back).visibility = View.GONE
        findViewById<TextView>(R.id.renewalText).apply {
            visibility = View.VISIBLE
            text = "ASSINATURA VENCIDA\n\n" +
                "Sua assinatura venceu. Renove para continuar utilizando nossos serviços.\n\n" +
                "Para renovar, acesse https://aurora-play.example pelo navegador, entre na sua conta e faça a renovação, ou utilize o aplicativo AURORA PLAY para celular ou tablet.\n\n" +
                "Após a renovação, o acesso nesta TV será liberado novamente. Não é necessário reinstalar o aplicativo."
        }
        // Removing first keeps a single pending poll even when expired mode is entered repeatedly
        // by successive checks. A check that ends after onStop posts nothing; onStart posts it.
        handler.removeCallbacks(renewalPoll)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) handler.postDelayed(renewalPoll, 20_000L)
    }

    private fun goAccess(access: TmvAccessInfo) {
        // goAccess, goMain and goLogin all clear the task, so the new screen is the only one left
        // and back cannot return here.
        startActivity(AccessActivity.intentFor(this, access).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        /**
         * Boolean extra read in onCreate. When true, the screen opens already in expired mode, so
         * the back button does nothing from the start and onStart begins polling.
         */
        const val EXTRA_EXPIRED_MODE = "tmv_expired_mode"
    }
}
