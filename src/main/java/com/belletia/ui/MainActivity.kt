/*
 * Acts as the home screen: it checks for stored credentials, then builds the API client and the
 * update manager, wires the navigation buttons, and fills a vertical container with one horizontal
 * row of cards per home section. Section data flows from api.home(18) through TmvJson.mediaList
 * into a TmvMediaAdapter for each row. Tapping a card opens DetailActivity with that card's id and
 * type. Without credentials, onCreate logs out and returns early, leaving the lateinit fields
 * unset, so the lifecycle methods check updater before using it.
 */
package com.belletia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.R
import com.belletia.adapter.TmvMediaAdapter
import com.belletia.tmv.MediaCard
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvJson
import com.belletia.tmv.TmvUpdateManager
import kotlinx.coroutines.launch
import org.json.JSONArray

class MainActivity : TmvBaseActivity() {
    private lateinit var api: TmvApi
    private lateinit var rows: LinearLayout
    private lateinit var progress: ProgressBar
    /**
     * Set only after the credentials check passes; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private lateinit var updater: TmvUpdateManager
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_main_tmv)
        // The early return skips every later assignment, including rows and progress, so nothing
        // after this line may assume a valid session.
        val session = SessionManager(this); if (!session.hasCredentials()) { logout(); return }; api = TmvApi(session); updater = TmvUpdateManager(this).also { it.register() }
        // The rows and progress views must be found before loadHome runs, because it reads both at
        // once and again when the response arrives.
        rows = findViewById(R.id.rowsContainer); progress = findViewById(R.id.progress); setupNav(); loadHome(); updater.checkForUpdates()
    }
    /**
     * The isInitialized guard covers the case where onCreate returned before creating updater.
     */
    override fun onResume() { super.onResume(); if (::updater.isInitialized) updater.onResume() }
    /**
     * onDestroy still runs after the logout path, where updater was never created, so the guard
     * avoids an UninitializedPropertyAccessException.
     */
    override fun onDestroy() { if (::updater.isInitialized) updater.unregister(); super.onDestroy() }
    private fun setupNav() {
        // Nav buttons grow slightly and become fully opaque when focused
        listOf(R.id.navHome,R.id.navMovies,R.id.navSeries,R.id.navTrending,R.id.navMovieGenres,R.id.navSeriesGenres,R.id.navSearch,R.id.navRequests,R.id.navAccount).forEach { id-> findViewById<Button>(id).setOnFocusChangeListener { v,hasFocus -> v.animate().scaleX(if(hasFocus) 1.04f else 1f).scaleY(if(hasFocus) 1.04f else 1f).setDuration(90).start(); v.alpha = if(hasFocus) 1f else .86f } }
        findViewById<Button>(R.id.navHome).setOnClickListener { loadHome() }
        findViewById<Button>(R.id.navMovies).setOnClickListener { openCatalog("movies", "Filmes") }
        findViewById<Button>(R.id.navSeries).setOnClickListener { openCatalog("series", "Séries") }
        findViewById<Button>(R.id.navTrending).setOnClickListener { openCatalog("trending", "Tendências") }
        findViewById<Button>(R.id.navMovieGenres).setOnClickListener { openGenres("movie") }
        findViewById<Button>(R.id.navSeriesGenres).setOnClickListener { openGenres("series") }
        findViewById<Button>(R.id.navSearch).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        findViewById<Button>(R.id.navRequests).setOnClickListener { startActivity(Intent(this, WebActivity::class.java)) }
        findViewById<Button>(R.id.navAccount).setOnClickListener { startActivity(Intent(this, AccountActivity::class.java)) }
        // Gives Home the initial focus, so its focus listener above applies the enlarged, opaque
        // look from the start.
        findViewById<Button>(R.id.navHome).requestFocus()
    }
    private fun openGenres(type: String) { startActivity(Intent(this, GenreActivity::class.java).putExtra("type", type)) }
    /**
     * The category_id extra is always put, even when the caller gives no category.
     */
    private fun openCatalog(mode: String, title: String, categoryId: String = "") { startActivity(Intent(this, CatalogActivity::class.java).putExtra("mode", mode).putExtra("title", title).putExtra("category_id", categoryId)) }
    /**
     * Old rows are cleared when the answer arrives, so that pressing Home again, even while an
     * earlier request is in flight, does not stack duplicate sections. A missing "sections" object
     * or key yields a null array, and that row is then
     * skipped. The toast appears only when handleApiFailure returns false. The spinner is hidden
     * in finally on both success and failure.
     */
    private fun loadHome() { progress.visibility = View.VISIBLE; lifecycleScope.launch { try { val r = api.home(18); rows.removeAllViews(); val s = r.optJSONObject("sections"); addMediaRow("Filmes", s?.optJSONArray("movies")); addMediaRow("Séries", s?.optJSONArray("series")); addMediaRow("Tendências", s?.optJSONArray("trending")); addMediaRow("Top IMDb • Filmes", s?.optJSONArray("top_imdb_movies")); addMediaRow("Top IMDb • Séries", s?.optJSONArray("top_imdb_series")) } catch(e: Exception) { if(!handleApiFailure(e)) Toast.makeText(this@MainActivity, "Não foi possível carregar o conteúdo agora.", Toast.LENGTH_LONG).show() } finally { progress.visibility = View.GONE } } }
    /**
     * An empty list adds neither the title nor the list, so a title never appears without cards
     * below it. The padding values are raw pixels. clipToPadding false lets cards scroll through
     * the padded edges instead of being cut off there. The row height comes from the
     * media_row_height dimension, and the width fills the container.
     */
    private fun addMediaRow(title: String, a: JSONArray?) { val list = TmvJson.mediaList(a); if(list.isEmpty()) return; val label = TextView(this).apply { text = title; TextViewCompat.setTextAppearance(this, R.style.TmvSectionTitle); setPadding(24, 18, 0, 8) }; rows.addView(label); val rv = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false); adapter = TmvMediaAdapter(list) { openDetail(it) }; clipToPadding = false; setPadding(20, 0, 30, 14) }; rows.addView(rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.media_row_height))) }
    private fun openDetail(item: MediaCard) { startActivity(Intent(this, DetailActivity::class.java).putExtra("id", item.id).putExtra("type", item.type)) }
    /**
     * finish() removes this screen, so pressing Back from the login screen does not return to a
     * home screen that has no session.
     */
    private fun logout() { SessionManager(this).clear(); startActivity(Intent(this, LoginActivity::class.java)); finish() }
}
