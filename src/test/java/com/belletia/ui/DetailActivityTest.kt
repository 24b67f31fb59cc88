/*
 * Opens DetailActivity for a movie or a series from the portal stub. It checks the filled fields,
 * the play button label and the PlayerActivity intent, whose variant and episode lists travel as
 * JSON strings and are read back with TmvJson. It also covers plot truncation, episodes without
 * variants and an id the portal does not hold.
 */
package com.belletia.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.belletia.PortalTest
import com.belletia.R
import com.belletia.tmv.TmvJson
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Host

class DetailActivityTest : PortalTest() {
    private fun detail(id: Int, type: String): DetailActivity {
        // Each test signs in first, so the load uses the stored credentials.
        signIn()
        val intent = Intent(app, DetailActivity::class.java).putExtra("id", id).putExtra("type", type)
        return Host.launch(DetailActivity::class.java, intent)
    }

    private fun DetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aMovieShowsItsInfoAndPlaysItsVariants() {
        val activity = detail(101, "movie")
        assertTrue(Host.waitUntil { activity.text(R.id.title).isNotEmpty() })
        assertEquals("Ágata e o Mar", activity.text(R.id.title))
        assertEquals("2021   ★ 7.4   Drama", activity.text(R.id.meta))
        assertEquals("Uma pescadora descobre um mapa antigo escondido no farol da sua vila.", activity.text(R.id.plot))
        assertEquals("Idiomas disponíveis: Inglês • Português", activity.text(R.id.languageInfo))

        val play = activity.findViewById<Button>(R.id.playButton)
        assertEquals("▶ Assistir", play.text.toString())
        play.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("us", "br"), TmvJson.variants(JSONArray(intent.getStringExtra("VARIANTS"))).map { it.code })
    }

    @Test
    fun aLongPlotIsCutAtAWord() {
        val activity = detail(107, "movie")
        assertTrue(Host.waitUntil { activity.text(R.id.plot).isNotEmpty() })
        val plot = activity.text(R.id.plot)
        // The cut plot ends in an ellipsis and is at most 301 characters including it.
        assertTrue(plot.endsWith("…") && plot.length <= 301)
        // The text before the ellipsis, followed by a space, occurs in the portal data, which
        // shows the cut fell at a word boundary.
        assertTrue(portal.data.toString().contains(plot.dropLast(1) + " "))
    }

    @Test
    fun aSeriesListsItsSeasonsAndPlaysFromTheQueue() {
        val activity = detail(201, "series")
        val container = activity.findViewById<LinearLayout>(R.id.episodesContainer)
        assertTrue(Host.waitUntil { container.childCount > 0 })
        val rows = (0 until container.childCount).map { container.getChildAt(it) }
        // Season headers are text views and episode rows are not (mapped to E), with each season's
        // episodes following its header.
        assertEquals(listOf("Temporada 1", "E", "E", "Temporada 2", "E"),
            rows.map { (it as? TextView)?.text?.toString() ?: "E" })

        val play = activity.findViewById<Button>(R.id.playButton)
        assertEquals("▶ Assistir do início", play.text.toString())
        play.performClick()
        val first = shadowOf(activity).nextStartedActivity
        assertEquals(0, first.getIntExtra("EPISODE_INDEX", -1))
        // Playing from the start sends index 0 and the whole queue across both seasons.
        assertEquals(listOf(1, 1, 2), TmvJson.episodes(JSONArray(first.getStringExtra("EPISODES"))).map { it.season })

        // The fifth row is the only episode of season 2, at index 2 of the queue; its title is
        // built from the season, the episode number and the name.
        rows[4].performClick()
        val card = shadowOf(activity).nextStartedActivity
        assertEquals(2, card.getIntExtra("EPISODE_INDEX", -1))
        assertEquals("T2 E1 • Retorno", card.getStringExtra("TITLE"))
    }

    @Test
    fun anEpisodeWithNoVariantGetsNoCard() {
        val activity = detail(202, "series")
        val container = activity.findViewById<LinearLayout>(R.id.episodesContainer)
        assertTrue(Host.waitUntil { container.childCount > 0 })
        // Only two rows remain once the episode without variants is left out.
        assertEquals(2, container.childCount)
    }

    @Test
    fun anIdThePortalDoesNotHoldShowsTheMessage() {
        detail(999, "movie")
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Não foi possível abrir este título agora." })
        // The toast follows a real request for that id, not a check made before any request.
        assertTrue(portal.requests.any { it.startsWith("/wp-json/tmv/v2/iptv/movie/999") })
    }
}
