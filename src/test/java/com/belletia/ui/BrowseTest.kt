/*
 * Launches CatalogActivity in each mode, GenreActivity for both types and SearchActivity. It reads
 * tile titles through the adapters with PortalTest.tiles and follows clicks by reading the intent
 * of the next started activity. The movie list below is in the portal's order, which the letter
 * bar test relies on for its filters, its accent-folding sort and restoring that order.
 */
package com.belletia.ui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belletia.PortalTest
import com.belletia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** Catalogue, genres and search, as the nav buttons and tiles open them. */
class BrowseTest : PortalTest() {
    private val movies = listOf("Ágata e o Mar", "Bala Perdida", "1917: A Travessia", "Éden Perdido",
        "Amanhecer em Lisboa", "Zona Fria", "Cidade Submersa")

    private fun catalog(mode: String, categoryId: String = ""): CatalogActivity {
        // The mode and category id are passed as plain string extras.
        val intent = Intent(app, CatalogActivity::class.java).putExtra("mode", mode).putExtra("category_id", categoryId)
        return Host.launch(CatalogActivity::class.java, intent)
    }

    private fun loaded(activity: android.app.Activity): RecyclerView {
        val grid = activity.findViewById<RecyclerView>(R.id.grid)
        // Loading is asynchronous, so the grid counts as loaded once its adapter has any item; an
        // empty result would make this wait fail.
        assertTrue(Host.waitUntil { (grid.adapter?.itemCount ?: 0) > 0 })
        return grid
    }

    @Test
    fun eachModeListsWhatThePortalHolds() {
        signIn()
        assertEquals(movies, titles(loaded(catalog("movies"))))
        assertEquals(listOf("Órbita", "Casa das Marés", "24 Horas em Recife"), titles(loaded(catalog("series"))))
        val trending = catalog("trending")
        assertEquals(listOf("Ágata e o Mar", "1917: A Travessia", "Órbita"), titles(loaded(trending)))
        // Trending mode hides the letter bar.
        assertEquals(View.GONE, trending.findViewById<View>(R.id.alphabetScroll).visibility)
        assertEquals(listOf("Casa das Marés", "24 Horas em Recife"), titles(loaded(catalog("series_genre", "21"))))
        assertEquals(listOf("Bala Perdida", "Zona Fria", "Cidade Submersa"), titles(loaded(catalog("movie_genre", "11"))))
    }

    @Test
    fun theLetterBarFiltersFoldingAccentsSortsAndGivesBackThePortalsOrder() {
        signIn()
        val activity = catalog("movies")
        val grid = loaded(activity)
        val bar = activity.findViewById<LinearLayout>(R.id.alphabetRow)
        fun press(label: String): List<String> {
            (0 until bar.childCount).map { bar.getChildAt(it) as Button }.first { it.text == label }.performClick()
            return titles(grid)
        }
        // Letters match after accents are folded, so A finds both the accented and the plain title
        // and E the accented one. # collects titles that start with a digit, and a letter with no
        // match empties the grid.
        assertEquals(listOf("Ágata e o Mar", "Amanhecer em Lisboa"), press("A"))
        assertEquals(listOf("Éden Perdido"), press("E"))
        assertEquals(listOf("1917: A Travessia"), press("#"))
        assertEquals(emptyList<String>(), press("Q"))
        // The sort also folds accents and puts the digit-led title first, so the accented A title
        // lands between the 1917 title and Amanhecer.
        assertEquals(listOf("1917: A Travessia", "Ágata e o Mar", "Amanhecer em Lisboa", "Bala Perdida",
            "Cidade Submersa", "Éden Perdido", "Zona Fria"), press("A–Z"))
        assertEquals(movies, press("Todos"))
    }

    @Test
    fun aTileOpensTheDetailOfThatTitle() {
        signIn()
        val activity = catalog("series")
        // The clickable view is the tile, the parent of the title text; index 1 is the second
        // series tile, whose id is 202.
        tiles(loaded(activity))[1].let { it.parent as View }.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        assertEquals(202, intent.getIntExtra("id", 0))
        assertEquals("series", intent.getStringExtra("type"))
    }

    @Test
    fun genresShowThePortalsCategoriesAndOpenTheirCatalogue() {
        signIn()
        val series = Host.launch(GenreActivity::class.java, Intent(app, GenreActivity::class.java).putExtra("type", "series"))
        assertEquals(listOf("Ficção científica", "Drama"), titles(loaded(series)))
        val movie = Host.launch(GenreActivity::class.java, Intent(app, GenreActivity::class.java).putExtra("type", "movie"))
        val tiles = tiles(loaded(movie))
        assertEquals(listOf("Drama", "Ação", "Guerra"), tiles.map { it.text.toString() })
        tiles[1].performClick()
        val intent = shadowOf(movie).nextStartedActivity
        assertEquals(CatalogActivity::class.java.name, intent.component!!.className)
        // A genre tile passes its mode, category id and name to the catalogue as extras.
        assertEquals("movie_genre 11 Ação", listOf("mode", "category_id", "title").joinToString(" ") { intent.getStringExtra(it)!! })
    }

    @Test
    fun searchListsTheMatchesAndAShortQuerySendsNothing() {
        signIn()
        val search = Host.launch(SearchActivity::class.java)
        val box = search.findViewById<EditText>(R.id.searchBox)
        // A query that trims to a single letter must send no search request.
        box.setText(" a ")
        search.findViewById<View>(R.id.searchButton).performClick()
        Host.waitUntil(300) { false }
        assertTrue(portal.requests.none { it.contains("/search") })

        box.setText(" mar ")
        search.findViewById<View>(R.id.searchButton).performClick()
        val grid = loaded(search)
        assertEquals(listOf("Ágata e o Mar", "Casa das Marés"), titles(grid))
        tiles(grid)[1].let { it.parent as View }.performClick()
        assertEquals(202, shadowOf(search).nextStartedActivity.getIntExtra("id", 0))
    }
}
