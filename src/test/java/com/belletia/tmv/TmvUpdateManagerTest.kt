/*
 * Runs the update check through real screen launches and inspects what it leaves behind: the
 * requests for version.json on the portal stub, the latest shown AlertDialog, DownloadManager
 * requests and the activities started. Each test edits the portal's version object before
 * launching. newProcess clears the once-per-process flag, so a later launch in the same test
 * checks again.
 */
package com.belletia.tmv

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import com.belletia.PortalTest
import com.belletia.ui.AccountActivity
import com.belletia.ui.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Host

/** The update check, as MainActivity and AccountActivity start it, against the stand-in's version.json. */
class TmvUpdateManagerTest : PortalTest() {
    /**
     * getJSONObject returns the nested object itself, so put calls here change the portal's own
     * data and not a copy.
     */
    private val version get() = portal.data.getJSONObject("version")

    /** The check runs once per process of the app; each test here is a new one. */
    @Before
    fun newProcess() {
        // The flag is private static state, so it is reached through reflection and cleared;
        // without this a second launch in the same test would skip the check.
        val started = TmvUpdateManager::class.java.getDeclaredField("processCheckStarted").apply { isAccessible = true }
        (started.get(null) as AtomicBoolean).set(false)
        signIn()
    }

    private fun versionChecks() = portal.requests.count { it.startsWith("/apk/version.json") }

    private fun dialogAfterCheck(checks: Int = 1): AlertDialog? {
        // The wait first needs the version request to arrive, then a fixed 300 ms wait on a
        // condition that never holds lets the answer be handled and any dialog be shown.
        assertTrue(Host.waitUntil { versionChecks() >= checks })
        Host.waitUntil(300) { false }
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    }

    @Test
    fun aNewerOptionalVersionShowsTheDialogAndDepoisHidesIt() {
        version.put("versionCode", 140).put("versionName", "1.4.0").put("mensagem", "Novidades no player.")
        Host.launch(MainActivity::class.java)
        val dialog = dialogAfterCheck()!!
        assertEquals("NOVA VERSÃO DISPONÍVEL", shadowOf(dialog).title.toString())
        assertEquals("Novidades no player.\n\nVersão: 1.4.0", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Host.waitUntil { !dialog.isShowing })

        newProcess()
        Host.launch(MainActivity::class.java)
        // The second launch raises the request count to 2; with no dialog shown, the version
        // dismissed through the negative button is not offered again.
        assertEquals(null, dialogAfterCheck(checks = 2))
    }

    @Test
    fun aMandatoryVersionHasNoDepoisAndTheSameVersionShowsNothing() {
        version.put("versionCode", 141).put("obrigatoria", true)
        val account = Intent(app, AccountActivity::class.java)
        Host.launch(AccountActivity::class.java, account)
        val dialog = dialogAfterCheck()!!
        assertEquals("ATUALIZAÇÃO NECESSÁRIA", shadowOf(dialog).title.toString())
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.dismiss()

        newProcess()
        version.put("versionCode", 132).put("obrigatoria", false)
        Host.launch(MainActivity::class.java)
        // With this versionCode and the mandatory flag off, the check must show no dialog.
        assertEquals(null, dialogAfterCheck(checks = 2))
    }

    @Test
    fun updateNowDownloadsTheApkAndTheFinishedDownloadOpensTheInstaller() {
        version.put("versionCode", 140)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dialogAfterCheck()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(downloads).requestCount)
        // The test is not given the download id, so the first few ids are probed for the one that
        // has a request.
        val id = (0L..2L).first { shadowOf(downloads).getRequest(it) != null }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals(version.getString("apkUrl"), request.uri.toString())

        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.packageName))
        Host.waitUntil(200) { false }
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.belletia", settings.dataString)

        // Without install permission the finished download opened the unknown-sources settings for
        // this package; once permission is granted, pause and resume make the app open the APK in
        // the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
    }
}
