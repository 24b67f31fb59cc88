/*
 * Checks MainActivity against the portal that PortalTest provides. It covers the home rows built
 * from the /home sections, a Home press repeated during loading, the screen each navigation button
 * opens, and the move to LoginActivity when signIn() was not called. Rows sit in one LinearLayout
 * as title and list pairs, so they are counted through childCount.
 */
package com.belletia.ui

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.PortalTest
import com.belletia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class MainActivityTest : PortalTest() {
    @Test
    fun rowsComeFromTheSectionsAndAnEmptySectionAddsNoRow() {
        signIn()
        val rows = Host.launch(MainActivity::class.java).findViewById<LinearLayout>(R.id.rowsContainer)
        // Each row adds two children, a title TextView and then its RecyclerView, so 8 children
        // means four rows.
        assertTrue(Host.waitUntil { rows.childCount == 8 })
        val titles = (0 until rows.childCount step 2).map { (rows.getChildAt(it) as TextView).text.toString() }
        val sizes = (1 until rows.childCount step 2).map { (rows.getChildAt(it) as RecyclerView).adapter!!.itemCount }
        // The stand-in has no series rated 8 or more, so "Top IMDb • Séries" is empty.
        assertEquals(listOf("Filmes", "Séries", "Tendências", "Top IMDb • Filmes"), titles)
        // Item counts follow the portal data, and all of them stay under the 18-item limit that
        // the request is checked for next.
        assertEquals(listOf(7, 3, 3, 2), sizes)
        assertTrue(portal.requests.any { it.contains("/home?") && it.contains("limit=18") })
    }

    @Test
    fun homePressedWhileTheRowsLoadShowsEachRowOnce() {
        signIn()
        val main = Host.launch(MainActivity::class.java)
        // Both clicks come right after launch, before the first load has returned, so any reload
        // they start races it.
        repeat(2) { main.findViewById<TextView>(R.id.navHome).performClick() }
        val rows = main.findViewById<LinearLayout>(R.id.rowsContainer)
        assertTrue(Host.waitUntil { rows.childCount >= 8 })
        // This runs the looper one more second, and waitUntil returns false only if the count
        // never passed 8, that is, no row was added twice.
        assertFalse(Host.waitUntil(1_000) { rows.childCount > 8 })
    }

    @Test
    fun eachNavButtonOpensItsScreen() {
        signIn()
        val main = Host.launch(MainActivity::class.java)
        val expected = mapOf(
            R.id.navMovies to "CatalogActivity movies", R.id.navSeries to "CatalogActivity series",
            R.id.navTrending to "CatalogActivity trending", R.id.navMovieGenres to "GenreActivity movie",
            R.id.navSeriesGenres to "GenreActivity series", R.id.navSearch to "SearchActivity null",
            R.id.navRequests to "WebActivity null", R.id.navAccount to "AccountActivity null",
        )
        expected.forEach { (button, screen) ->
            main.findViewById<TextView>(button).performClick()
            val intent = shadowOf(main).nextStartedActivity
            // When neither extra is set, the string "null" is appended, as the expected map spells
            // out.
            val mode = intent.getStringExtra("mode") ?: intent.getStringExtra("type")
            assertEquals(screen, intent.component!!.shortClassName.substringAfterLast('.') + " " + mode)
        }
    }

    @Test
    fun withoutStoredCredentialsItSendsToLogin() {
        // There is no signIn() here, so the activity must leave for LoginActivity, finish, and
        // never ask for /home.
        val main = Host.launch(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertFalse(portal.requests.any { it.contains("/home") })
    }
}
