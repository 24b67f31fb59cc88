/*
 * Exercises TmvApi against the portal stub. It checks the live channel list, its category filter
 * and the category names, builds a playback URL and plays it in PlayerActivity. A second test
 * checks the access heartbeat after another TV has claimed the account.
 */
package com.belletia.tmv

import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.belletia.PortalTest
import com.belletia.R
import com.belletia.ui.PlayerActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Host

class TmvApiTest : PortalTest() {
    @Test
    fun liveCallsReturnThePortalsChannelsCategoriesAndAUrlThatPlays() {
        signIn("carla")
        val api = TmvApi(session)
        val all = runBlocking { api.live() }
        assertEquals(listOf(501, 502, 503), all.map { it.id })
        assertTrue(all.all { it.type == "live" })
        assertEquals(listOf("TMV Esportes", "Arena Futebol"), runBlocking { api.live("31") }.map { it.title })
        assertEquals(listOf("30" to "Notícias", "31" to "Esportes"), runBlocking { api.liveCategories() })
        // The path segments are percent-encoded as UTF-8, which is why the password segment
        // contains an escape.
        assertEquals(System.getProperty("tmv.base.url") + "/live/carla/mar%C3%A9s-123/501.ts", api.livePlaybackUrl(501))

        val player = Host.launch(PlayerActivity::class.java, PlayerActivity.intentForDirect(app, all[0].title, api.livePlaybackUrl(501)))
        val view = player.findViewById<PlayerView>(R.id.playerView)
        // Playback counts as started once the player reports tracks; each poll moves the Host
        // clock by 5 ms so loading can progress.
        assertTrue(Host.waitUntil { Host.advance(Duration.ofMillis(5)); view.player?.currentTracks?.isEmpty == false })
        assertEquals("TMV Notícias", player.findViewById<TextView>(R.id.playerTitle).text.toString())
    }

    @Test
    fun aHeartbeatAfterAnotherTvClaimedCarriesTheTransferFromTheErrorBody() {
        signIn()
        val api = TmvApi(session)
        assertTrue(runBlocking { api.claimAccess() }.active)
        claimFromAnotherTv(deviceName = "TV do Quarto")
        // The 423 answer must throw, and the thrown exception carries the access state parsed from
        // the error body.
        val error = runCatching { runBlocking { api.heartbeatAccess() } }.exceptionOrNull() as TmvApiException
        assertEquals(423, error.httpCode)
        assertEquals("transferred" to "TV do Quarto", error.access!!.state to error.access.activeDeviceName)
        assertTrue(error.access.needsClaim)
    }
}
