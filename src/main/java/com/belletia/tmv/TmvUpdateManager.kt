/*
 * Checks a remote JSON manifest for a newer build of the app, asks the user, downloads the APK
 * through the system DownloadManager and hands it to the package installer. checkForUpdates
 * fetches and compares versions on a single background thread, then posts showUpdateDialog to the
 * UI thread. The update button calls startDownload, which stores the id that the completion
 * receiver later matches before installing. register must run before the download finishes so the
 * broadcast is heard; onResume retries the install after the user grants install permission in
 * settings; unregister tears down the receiver, executor and dialog.
 */
package com.belletia.tmv

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.belletia.R
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bound to one Activity; after unregister shuts the executor down, further checks on the same
 * instance are rejected by the executor, so a new instance is needed.
 */
class TmvUpdateManager(
    private val activity: Activity
) {
    /**
     * processCheckStarted lives in the companion, so it is shared by every instance in the process
     * and survives Activity recreation.
     */
    companion object {
        /** Read from the "tmv.version.url" setting when it is given. */
        val VERSION_JSON_URL: String =
            System.getProperty("tmv.version.url") ?: "https://downloads.example/apk/version.json"
        /**
         * Used only when the manifest block has no "apkUrl" entry; it still has to pass the HTTPS
         * check in loadUpdateInfo.
         */
        const val DEFAULT_APK_URL =
            "https://downloads.example/apk/TMVIPTV.apk"

        private const val UPDATE_FILE_NAME = "TMVIPTV_UPDATE.apk"
        private const val PREFS = "tmv_tv_update_preferences"
        private const val PREF_IGNORED_VERSION = "ignored_version"
        private const val PREF_IGNORED_AT = "ignored_at"
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms, the time a postponed optional version stays hidden.
         */
        private const val IGNORE_INTERVAL_MS = 12L * 60L * 60L * 1000L

        /** Protege contra múltiplas chamadas paralelas em ciclos de vida da Activity. */
        private val processCheckStarted = AtomicBoolean(false)
    }

    /**
     * Built from the "tmvIptv" block of the manifest; mandatory comes from "obrigatoria" and
     * decides whether the dialog can be cancelled or postponed.
     */
    private data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val mandatory: Boolean,
        val message: String
    )

    private val preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()
    private var updateDialog: AlertDialog? = null
    /**
     * -1 until a download is enqueued; the receiver compares each completion broadcast against
     * this id.
     */
    private var downloadId = -1L
    private var downloadedApk: File? = null
    private var receiverRegistered = false
    /**
     * Set when installing had to stop for the unknown-sources permission; onResume reads it to
     * resume the install.
     */
    private var waitingUnknownSourcesPermission = false

    /**
     * DownloadManager sends completion broadcasts for its downloads; only the one whose id matches
     * the latest enqueue leads to an install.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (completedId == downloadId) handleDownloadCompleted()
        }
    }

    /**
     * Calling it twice is harmless because of receiverRegistered. From Android 13 the receiver is
     * registered as not exported.
     */
    fun register() {
        if (receiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(downloadReceiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * runCatching absorbs the exception thrown if the receiver is already gone. shutdownNow
     * interrupts a check still in progress, and dismissing also fires the dialog's dismiss
     * listener.
     */
    fun unregister() {
        if (receiverRegistered) {
            runCatching { activity.unregisterReceiver(downloadReceiver) }
            receiverRegistered = false
        }
        executor.shutdownNow()
        updateDialog?.dismiss()
        updateDialog = null
    }

    /**
     * force skips both the once-per-process guard and the postponement window. The guard is never
     * reset, so after the first non-forced call, later non-forced calls return at once for the
     * rest of the process.
     */
    fun checkForUpdates(force: Boolean = false) {
        if (activity.isFinishing) return
        if (!force && !processCheckStarted.compareAndSet(false, true)) return

        executor.execute {
            try {
                val remote = loadUpdateInfo()
                val installed = installedVersionCode()
                // Example: remote versionCode 42 and installed 42 give no dialog; remote 43 goes
                // on to the postponement check.
                if (remote.versionCode <= installed) return@execute
                // Mandatory updates are shown even when the user postponed that same version.
                if (!force && !remote.mandatory && shouldTemporarilyIgnore(remote.versionCode)) return@execute

                // Dialogs must be created on the UI thread, while the network work above must not
                // run there.
                activity.runOnUiThread {
                    showUpdateDialog(remote)
                }
            } catch (_: Exception) {
                // Falha de rede/JSON não deve impedir o uso do aplicativo.
            }
        }
    }

    /**
     * Meant to be called from the Activity's onResume. If the permission is still missing, the
     * flag stays set and every later resume checks again.
     */
    fun onResume() {
        if (!waitingUnknownSourcesPermission || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (activity.packageManager.canRequestPackageInstalls()) {
            waitingUnknownSourcesPermission = false
            installDownloadedApk()
        }
    }

    /**
     * Blocking network call, run on the executor. It throws on a non-2xx status, a missing
     * "tmvIptv" block or versionCode, or a non-HTTPS apkUrl; checkForUpdates swallows all of
     * these.
     */
    private fun loadUpdateInfo(): UpdateInfo {
        // O parâmetro de tempo evita respostas em cache.
        val checkUrl = "$VERSION_JSON_URL?t=${System.currentTimeMillis()}"
        val connection = URL(checkUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("HTTP $status")
            // Lines are joined without separators, which JSON parsing tolerates because line
            // breaks between tokens are only whitespace.
            val json = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                buildString { reader.forEachLine { append(it) } }
            }
            val root = JSONObject(json)
            val tv = root.optJSONObject("tmvIptv") ?: throw IllegalStateException("Bloco tmvIptv ausente")
            // getInt throws when versionCode is missing or not a number, ending the whole check
            // without a dialog.
            val versionCode = tv.getInt("versionCode")
            val versionName = tv.optString("versionName", versionCode.toString())
            val apkUrl = tv.optString("apkUrl", DEFAULT_APK_URL)
            val mandatory = tv.optBoolean("obrigatoria", false)
            val message = tv.optString("mensagem", "Uma nova versão do TMV IPTV está disponível.")
            require(apkUrl.startsWith("https://")) { "APK precisa usar HTTPS" }
            return UpdateInfo(versionCode, versionName, apkUrl, mandatory, message)
        } finally {
            connection.disconnect()
        }
    }

    private fun installedVersionCode(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // From API 28, longVersionCode also carries versionCodeMajor in its upper 32 bits; older
        // releases only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Example: the user postpones 42 at time T. A check for 42 at T+6h returns true and stays
     * silent, at T+13h it returns false, and 43 returns false at once. The defaults -1 and 0 mean
     * nothing was postponed.
     */
    private fun shouldTemporarilyIgnore(remoteVersion: Int): Boolean {
        val ignoredVersion = preferences.getInt(PREF_IGNORED_VERSION, -1)
        val ignoredAt = preferences.getLong(PREF_IGNORED_AT, 0L)
        return ignoredVersion == remoteVersion && System.currentTimeMillis() - ignoredAt < IGNORE_INTERVAL_MS
    }

    private fun showUpdateDialog(info: UpdateInfo) {
        // The updateDialog check keeps a second check from stacking another dialog.
        if (activity.isFinishing || updateDialog != null) return
        // The positive button gets a null listener here because getButton returns the button only
        // after the dialog is shown; its real handler is set in the show listener.
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (info.mandatory) "ATUALIZAÇÃO NECESSÁRIA" else "NOVA VERSÃO DISPONÍVEL")
            .setMessage("${info.message}\n\nVersão: ${info.versionName}")
            .setPositiveButton("ATUALIZAR AGORA", null)

        if (!info.mandatory) {
            // Records the version and the time, which shouldTemporarilyIgnore reads on later
            // checks.
            builder.setNegativeButton("DEPOIS") { _, _ ->
                preferences.edit()
                    .putInt(PREF_IGNORED_VERSION, info.versionCode)
                    .putLong(PREF_IGNORED_AT, System.currentTimeMillis())
                    .apply()
            }
        }

        val dialog = builder.create()
        dialog.setCancelable(!info.mandatory)
        dialog.setCanceledOnTouchOutside(false)
        // Clearing the reference lets a later check show a new dialog.
        dialog.setOnDismissListener { updateDialog = null }
        dialog.setOnShowListener {
            val updateButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            updateButton.setOnClickListener {
                updateButton.isEnabled = false
                updateButton.text = "INICIANDO..."
                startDownload(info)
                dialog.dismiss()
            }
            styleDialog(dialog, updateButton)
        }
        dialog.show()
        updateDialog = dialog
    }

    private fun styleDialog(dialog: AlertDialog, updateButton: Button) {
        dialog.window?.decorView?.setBackgroundColor(Color.rgb(16, 16, 16))
        // The framework title id is looked up by name; if it is not found, findViewById gets 0 and
        // the ?. skips the colour change.
        val titleId = activity.resources.getIdentifier("alertTitle", "id", "android")
        dialog.findViewById<TextView>(titleId)?.setTextColor(Color.WHITE)
        dialog.findViewById<TextView>(android.R.id.message)?.apply {
            setTextColor(Color.WHITE)
            textSize = 17f
        }

        // The negative button is absent for mandatory updates, so listOfNotNull drops it. Both
        // buttons are made focusable so key navigation can reach them.
        listOfNotNull(updateButton, dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).forEach { button ->
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.setTextColor(Color.WHITE)
            button.setOnFocusChangeListener { view, hasFocus ->
                applyButtonFocus(view, hasFocus)
            }
        }
        updateButton.requestFocus()
        // Applied directly because no focus change event fires if the button already held focus.
        applyButtonFocus(updateButton, true)
    }

    private fun applyButtonFocus(view: View, hasFocus: Boolean) {
        val button = view as? Button ?: return
        button.setTextColor(Color.WHITE)
        // Red when focused, dark gray otherwise; setBackgroundColor replaces the button's default
        // background.
        button.setBackgroundColor(if (hasFocus) ContextCompat.getColor(activity, R.color.tmv_red) else Color.DKGRAY)
        button.gravity = Gravity.CENTER
    }

    /**
     * Runs on the UI thread from the button click. Any failure in building or enqueueing the
     * request, such as unavailable storage, ends in the error toast.
     */
    private fun startDownload(info: UpdateInfo) {
        try {
            val destination = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                UPDATE_FILE_NAME
            )
            // Any earlier update file is removed before a new download is requested at the same
            // path in Downloads.
            if (destination.exists()) runCatching { destination.delete() }
            downloadedApk = destination

            val request = DownloadManager.Request(Uri.parse(info.apkUrl))
                .setTitle("Atualização TMV IPTV")
                .setDescription("Baixando ${info.versionName}")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UPDATE_FILE_NAME)

            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Overwrites any earlier id, so only the latest download's completion is acted on.
            downloadId = manager.enqueue(request)
            Toast.makeText(
                activity,
                "Baixando atualização do TMV IPTV…",
                Toast.LENGTH_LONG
            ).show()
        } catch (_: Exception) {
            Toast.makeText(
                activity,
                "Não foi possível iniciar a atualização.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun handleDownloadCompleted() {
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        // A missing row, for example a download removed from DownloadManager, counts as a failure
        // just like a non-successful status.
        manager.query(query).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) {
                showDownloadFailure()
                return
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                installDownloadedApk()
            } else {
                showDownloadFailure()
            }
        }
    }

    private fun showDownloadFailure() {
        Toast.makeText(
            activity,
            "Falha ao baixar a atualização. Tente novamente.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * On API 26+ without install permission it opens the settings screen and returns; onResume
     * calls back here once permission exists. Below API 26 it goes straight to the installer.
     */
    private fun installDownloadedApk() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            waitingUnknownSourcesPermission = true
            val permissionIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            runCatching { activity.startActivity(permissionIntent) }
                .onFailure {
                    Toast.makeText(
                        activity,
                        "Autorize a instalação de apps desconhecidos para o TMV IPTV nas configurações da TV.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            return
        }

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // DownloadManager returns null here when the download did not complete successfully.
        val apkUri = manager.getUriForDownloadedFile(downloadId)
        if (apkUri == null) {
            showDownloadFailure()
            return
        }

        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no app handles the install intent, the toast points the user to the file in
        // Downloads.
        runCatching { activity.startActivity(install) }
            .onFailure {
                Toast.makeText(
                    activity,
                    "APK baixado em Downloads/$UPDATE_FILE_NAME. Abra-o para concluir a atualização.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }
}
