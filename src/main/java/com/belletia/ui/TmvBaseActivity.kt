/*
 * Base screen that, while started, polls the account's access status and either keeps the access
 * alive or sends the user elsewhere. onStart posts accessCheck after accessInitialDelayMs. Each
 * run calls accessStatus, then heartbeats an active access, claims an available one, or passes the
 * info to handleAccess, and reposts itself every accessHeartbeatIntervalMs from its finally block.
 * onStop removes pending posts. routingAccessState is shared by the three routing methods so only
 * the first redirect per start fires. Subclasses reuse the same error mapping through
 * handleApiFailure.
 */
package com.belletia.ui

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvAccessInfo
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvApiException
import kotlinx.coroutines.launch

/** Monitora periodicamente o acesso ativo e mantém a sessão aberta com heartbeat. */
abstract class TmvBaseActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so checks are posted and run on the UI thread.
     */
    private val accessHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a request is in flight, so a run that finds it true only reposts itself and does
     * not start an overlapping request.
     */
    private var accessCheckRunning = false
    /**
     * Latched by the first redirect so repeated failures do not start the target screen again;
     * cleared in onStart.
     */
    private var routingAccessState = false
    protected open val accessInitialDelayMs = 2_500L
    protected open val accessHeartbeatIntervalMs = 15_000L

    private val accessCheck = object : Runnable {
        override fun run() {
            // Kept because inside the coroutine lambda `this` is the coroutine scope, not the
            // Runnable, and the finally block must repost this Runnable.
            val self = this
            if (isFinishing || isDestroyed) return
            val session = SessionManager(this@TmvBaseActivity)
            // Without credentials nothing is reposted, so polling stays off until the next
            // onStart.
            if (!session.hasCredentials()) return
            if (accessCheckRunning) {
                accessHandler.postDelayed(self, accessHeartbeatIntervalMs)
                return
            }
            accessCheckRunning = true
            lifecycleScope.launch {
                try {
                    val status = TmvApi(session).accessStatus()
                    val access = status.access
                    // Subscription state is checked before any per-access flags.
                    if (!status.account.subscriptionActive || access?.subscriptionRequired == true) {
                        onTmvSubscriptionRequired()
                    } else if (access != null) {
                        when {
                            // Order matters: an access that is both active and available gets a
                            // heartbeat, not a new claim.
                            access.active -> handleAccess(TmvApi(session).heartbeatAccess())
                            access.available -> handleAccess(TmvApi(session).claimAccess())
                            else -> handleAccess(access)
                        }
                    }
                } catch (error: TmvApiException) {
                    // A 401 drops the stored credentials before routing to login.
                    if (error.httpCode == 401) {
                        session.clearCredentials()
                        routeToLogin()
                    } else if (error.apiCode == "tmv_expired" || error.httpCode == 403) {
                        onTmvSubscriptionRequired()
                    } else {
                        error.access?.let { handleAccess(it) }
                    }
                } catch (error: Exception) {
                    // Other failures are ignored; the next check is still scheduled.
                } finally {
                    // Runs after every outcome, so the loop continues even after ignored errors.
                    // A screen stopped meanwhile posts nothing; its next onStart posts the check.
                    accessCheckRunning = false
                    if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) accessHandler.postDelayed(self, accessHeartbeatIntervalMs)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        routingAccessState = false
        // Removing first keeps a restart from leaving two chained checks running.
        accessHandler.removeCallbacks(accessCheck)
        accessHandler.postDelayed(accessCheck, accessInitialDelayMs)
    }

    override fun onStop() {
        accessHandler.removeCallbacks(accessCheck)
        super.onStop()
    }

    protected open fun onTmvSubscriptionRequired() {
        if (routingAccessState) return
        routingAccessState = true
        startActivity(Intent(this, AccountActivity::class.java)
            .putExtra(AccountActivity.EXTRA_EXPIRED_MODE, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    protected open fun onTmvAccessBlocked(access: TmvAccessInfo) {
        if (routingAccessState) return
        routingAccessState = true
        startActivity(AccessActivity.intentFor(this, access)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private fun handleAccess(access: TmvAccessInfo) {
        when {
            access.subscriptionRequired -> onTmvSubscriptionRequired()
            // Any other state causes no routing, e.g. active=true with blocked=true does nothing.
            !access.active && (access.blocked || access.transferred || access.needsClaim) -> onTmvAccessBlocked(access)
        }
    }

    /**
     * Returns true only when the error led to a redirect. Non-API exceptions, and API errors
     * without a handled code or access info, return false so the caller can report them itself.
     */
    protected fun handleApiFailure(e: Exception): Boolean {
        if (e !is TmvApiException) return false
        when {
            e.httpCode == 401 -> {
                SessionManager(this).clearCredentials()
                routeToLogin()
                return true
            }
            e.apiCode == "tmv_expired" || e.httpCode == 403 -> {
                onTmvSubscriptionRequired()
                return true
            }
            e.access != null -> {
                handleAccess(e.access)
                return true
            }
        }
        return false
    }

    private fun routeToLogin() {
        if (routingAccessState) return
        routingAccessState = true
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
