/*
 * Drives PlayerActivity the way a user reaches it: play() opens DetailActivity for an id, presses
 * its play button and launches the activity that the button asks for, then reads the media3 player
 * through the PlayerView. The looper's clock is advanced by hand so the player can load, show its
 * tracks and end, and dialogs are answered through ShadowDialog. Player identity is the test for a
 * reload: a new Player instance means the activity loaded another source, and the same instance
 * means nothing new was loaded.
 */
package com.belletia.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.belletia.PortalTest
import com.belletia.R
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubs.Host

/** Playback, started as DetailActivity starts it, against the stand-in's media. */
class PlayerActivityTest : PortalTest() {
    private fun play(id: Int, type: String): PlayerActivity {
        signIn()
        val detail = Host.launch(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra("id", id).putExtra("type", type))
        val button = detail.findViewById<Button>(R.id.playButton)
        // The click waits until the button is visible, and waitUntil runs the looper meanwhile so
        // the detail screen's portal calls can return.
        assertTrue(Host.waitUntil { button.visibility == View.VISIBLE })
        button.performClick()
        // Host.next launches the PlayerActivity that the click recorded, and tracksOf then waits
        // for its first source.
        return (Host.next() as PlayerActivity).also { tracksOf(it) }
    }

    private fun player(activity: PlayerActivity) = activity.findViewById<PlayerView>(R.id.playerView).player!!

    /** Lets the player's clock run until the loaded source has shown its tracks. */
    private fun tracksOf(activity: PlayerActivity) =
        assertTrue(Host.waitUntil { Host.advance(Duration.ofMillis(5)); !player(activity).currentTracks.isEmpty })

    private fun runToEnd(activity: PlayerActivity): Player {
        val current = player(activity)
        // Stops when the source ends or when the activity has swapped in another Player, as it
        // does when it loads another episode. It returns the player that was current on entry, so
        // callers can compare identity afterwards.
        assertTrue(Host.waitUntil { Host.advance(Duration.ofMillis(20)); current.playbackState == Player.STATE_ENDED || player(activity) !== current })
        return current
    }

    private fun source(activity: PlayerActivity) = player(activity).currentMediaItem!!.localConfiguration!!.uri.path
    private fun label(activity: PlayerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun choose(item: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so one is built from the adapter for the chosen index
        // of the latest list dialog.
        list.performItemClick(list.adapter.getView(item, null, list), item, 0)
    }

    @Test
    fun theBrVariantAndItsBestSourceLoadWithTheirMimeTypeAndSubtitle() {
        val activity = play(101, "movie")
        val item = player(activity).currentMediaItem!!.localConfiguration!!
        assertEquals("/media/video-hd.mp4", item.uri.path)
        assertEquals("video/mp4", item.mimeType)
        assertEquals("/media/legenda.vtt" to "pt-BR", item.subtitleConfigurations[0].uri.path to item.subtitleConfigurations[0].language)
        assertEquals("Ágata e o Mar", label(activity, R.id.playerTitle))

        // Without a "br" variant the first one plays.
        assertEquals("/media/video-en.mp4", source(play(103, "movie")))
    }

    @Test
    fun idiomaSwitchesTheVariantAndCcTogglesTheSubtitle() {
        val activity = play(101, "movie")
        assertEquals("Idioma: Português", label(activity, R.id.languageButton))
        activity.findViewById<View>(R.id.languageButton).performClick()
        // In this data the first entry of the language list is the English variant, so the source
        // turns to video-en.
        choose(0)
        assertEquals("/media/video-en.mp4", source(activity))
        tracksOf(activity)
        assertEquals("Idioma: Inglês", label(activity, R.id.languageButton))

        val cc = activity.findViewById<Button>(R.id.ccButton)
        assertEquals("CC: Desligada", cc.text.toString())
        cc.performClick()
        assertEquals("CC: Ligada", cc.text.toString())
        // Turning CC on removes the text track type from the disabled types, and turning it off
        // puts it back.
        assertFalse(C.TRACK_TYPE_TEXT in player(activity).trackSelectionParameters.disabledTrackTypes)
        cc.performClick()
        assertEquals("CC: Desligada", cc.text.toString())
        assertTrue(C.TRACK_TYPE_TEXT in player(activity).trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun episodesSwitchAndTheEndOfOneLoadsTheNextInTheSameLanguage() {
        val activity = play(201, "series")
        assertEquals("T1 E1 • Silêncio", label(activity, R.id.playerTitle))
        activity.findViewById<View>(R.id.languageButton).performClick()
        // The language picked here must carry over to the next episode, which the video-en source
        // checked below shows.
        choose(1)
        tracksOf(activity)

        runToEnd(activity)
        assertEquals("T1 E2 • Eco", label(activity, R.id.playerTitle))
        assertEquals("/media/video-en.mp4", source(activity))

        activity.findViewById<View>(R.id.episodesButton).performClick()
        choose(2)
        assertEquals("T2 E1 • Retorno", label(activity, R.id.playerTitle))
        assertEquals("/media/video-hd.mp4", source(activity))
        tracksOf(activity)
        val last = runToEnd(activity)
        // The condition is always false, so this only runs the player clock for about half a
        // second. The same Player and title afterwards show that the end of the last episode loads
        // nothing.
        Host.waitUntil(500) { Host.advance(Duration.ofMillis(20)); false }
        assertSame(last, player(activity))
        assertEquals("T2 E1 • Retorno", label(activity, R.id.playerTitle))
    }

    @Test
    fun retryOnAnEpisodeWithoutASourceTriesThatEpisodeAgain() {
        // The portal lists a variant of "Maré Alta" that has no source yet.
        portal.data.getJSONArray("series").getJSONObject(1).getJSONObject("seasons").getJSONArray("1").getJSONObject(1)
            .put("variants", JSONArray().put(JSONObject().put("code", "br").put("label", "Português").put("sources", JSONArray())))
        val activity = play(202, "series")
        val ended = runToEnd(activity)
        // Ending E1 moves on to E2, whose only variant has no source, so a dialog appears instead
        // of a new Player.
        assertTrue(Host.waitUntil { label(activity, R.id.playerTitle) == "T1 E2 • Maré Alta" })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil(500) { Host.advance(Duration.ofMillis(20)); false }
        // Retry keeps the old Player and shows a fresh dialog, so the same episode is tried again
        // and fails again rather than being skipped.
        assertSame(ended, player(activity))
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aSourceThatFailsShowsTheDialogAndRetryLoadsItAgain() {
        signIn()
        val url = System.getProperty("tmv.base.url") + "/media/nao-existe.mp4"
        val activity = Host.launch(PlayerActivity::class.java, PlayerActivity.intentForDirect(app, "Canal", url))
        var dialog: AlertDialog? = null
        // The cast uses as? because the latest dialog may be null or of another type while the
        // source is still loading.
        assertTrue(Host.waitUntil { Host.advance(Duration.ofMillis(5)); dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true })
        assertEquals("Reprodução", dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        // Requests for the file are counted before Retry, so that a later request proves Retry
        // fetched it again.
        val before = portal.requests.count { it.startsWith("/media/nao-existe.mp4") }
        val failed = player(activity)
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.waitUntil { Host.advance(Duration.ofMillis(5)); portal.requests.count { it.startsWith("/media/nao-existe.mp4") } > before })
        // Retry builds a new Player for the same URL rather than reusing the failed one.
        assertTrue(player(activity) !== failed)
        assertEquals(url, player(activity).currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
