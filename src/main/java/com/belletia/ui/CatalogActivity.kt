/*
 * Shows a grid of movies, series or trending titles picked by the launching intent's "mode" and
 * "category_id" extras, and opens a detail screen when a card is tapped. onCreate builds the views
 * and grid, then setupAlphabetIfApplicable adds the letter bar and load fetches items from TmvApi
 * in a coroutine. The fetched list is kept whole in allItems. Letter buttons only change
 * activeLetter and sortAlphabetically and call applyFilter, which derives the visible list from
 * allItems and hands it to the adapter.
 */
package com.belletia.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.R
import com.belletia.adapter.TmvMediaAdapter
import com.belletia.tmv.MediaCard
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvJson
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.launch

class CatalogActivity : TmvBaseActivity() {
    private lateinit var api: TmvApi
    private lateinit var adapter: TmvMediaAdapter
    private lateinit var progress: ProgressBar
    private lateinit var alphabetScroll: HorizontalScrollView
    private lateinit var alphabetRow: LinearLayout

    /**
     * A null letter means no initial filter; "#" matches titles whose initial is not A–Z.
     */
    private var activeLetter: String? = null
    private var sortAlphabetically: Boolean = false
    /**
     * Full unfiltered result of the last load; applyFilter never modifies it, so switching letters
     * always filters the complete set.
     */
    private var allItems: List<MediaCard> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        api = TmvApi(SessionManager(this))
        progress = findViewById(R.id.progress)
        alphabetScroll = findViewById(R.id.alphabetScroll)
        alphabetRow = findViewById(R.id.alphabetRow)
        val title = findViewById<TextView>(R.id.title)
        title.text = intent.getStringExtra("title") ?: "TMV IPTV"
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        adapter = TmvMediaAdapter { item -> open(item) }
        // One column per 180 dp, clamped: 960 dp gives 5 columns, 600 dp gives 3 and is raised to
        // 4, and 1500 dp gives 8 and is capped at 7.
        val columns = (resources.configuration.screenWidthDp / 180).coerceIn(4, 7)
        findViewById<RecyclerView>(R.id.grid).apply { layoutManager = GridLayoutManager(this@CatalogActivity, columns); adapter = this@CatalogActivity.adapter }
        setupAlphabetIfApplicable()
        load()
    }

    private fun setupAlphabetIfApplicable() {
        val mode = intent.getStringExtra("mode") ?: "movies"
        // The bar is shown only for catalog modes; "trending" and unknown modes hide it and add no
        // buttons.
        val show = mode == "movies" || mode == "series" || mode == "movie_genre" || mode == "series_genre"
        alphabetScroll.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        alphabetRow.removeAllViews()
        addAlphaButton("Todos") { activeLetter = null; sortAlphabetically = false; applyFilter() }
        addAlphaButton("A–Z") { activeLetter = null; sortAlphabetically = true; applyFilter() }
        ('A'..'Z').forEach { letter ->
            val value = letter.toString()
            addAlphaButton(value) { activeLetter = value; sortAlphabetically = true; applyFilter() }
        }
        addAlphaButton("#") { activeLetter = "#"; sortAlphabetically = true; applyFilter() }
    }

    private fun addAlphaButton(label: String, action: () -> Unit) {
        val button = Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@CatalogActivity, R.color.white))
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@CatalogActivity, R.color.surface_dark))
            minWidth = dp(if (label.length > 1) 72 else 44)
            minimumWidth = 0
            setPadding(dp(10), 0, dp(10), 0)
            setOnClickListener { action() }
            // A focused button grows by 8% over 90 ms and turns red, and reverts when focus
            // leaves.
            setOnFocusChangeListener { view, hasFocus ->
                view.animate()
                    .scaleX(if (hasFocus) 1.08f else 1.0f)
                    .scaleY(if (hasFocus) 1.08f else 1.0f)
                    .setDuration(90)
                    .start()
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this@CatalogActivity, if (hasFocus) R.color.tmv_red else R.color.surface_dark)
                )
            }
        }
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)).apply { marginEnd = dp(5) }
        alphabetRow.addView(button, lp)
    }

    /**
     * Truncates toward zero: at density 2.0, dp(38) is 76 px, and at 1.5, dp(5) is 7 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * NFD splits accents into combining marks that \p{Mn} removes, so "Ébano" becomes "EBANO" and
     * maps to "E". "3 Idiotas" and an empty title both map to "#".
     */
    private fun normalizedInitial(title: String): String {
        val normalized = Normalizer.normalize(title.trim(), Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").uppercase(Locale.ROOT)
        val first = normalized.firstOrNull { !it.isWhitespace() } ?: return "#"
        return if (first in 'A'..'Z') first.toString() else "#"
    }

    /**
     * Lowercased and accent-stripped so "Ábaco" sorts beside "abaco" instead of after "Z".
     */
    private fun sortKey(title: String): String = Normalizer.normalize(title.trim(), Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .lowercase(Locale.ROOT)

    private fun applyFilter() {
        var filtered = allItems
        // The letter filter runs before sorting, so only the matching subset is sorted.
        activeLetter?.let { letter -> filtered = filtered.filter { normalizedInitial(it.title) == letter } }
        if (sortAlphabetically) filtered = filtered.sortedBy { sortKey(it.title) }
        adapter.submit(filtered)
    }

    private fun load() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val mode = intent.getStringExtra("mode") ?: "movies"
                val cat = intent.getStringExtra("category_id") ?: ""
                // A missing category becomes an empty string passed to the API. A missing
                // "sections" or "trending" node is handed to TmvJson.mediaList as null.
                allItems = when (mode) {
                    "movies", "movie_genre" -> api.movies(cat)
                    "series", "series_genre" -> api.series(cat)
                    "trending" -> {
                        val home = api.home(30)
                        TmvJson.mediaList(home.optJSONObject("sections")?.optJSONArray("trending"))
                    }
                    else -> emptyList()
                }
                // Reapplies the current letter and sort choice to freshly loaded data.
                applyFilter()
            } catch (e: Exception) {
                // The toast appears only when handleApiFailure returns false for the error.
                if (!handleApiFailure(e)) {
                    Toast.makeText(this@CatalogActivity, "Não foi possível carregar o conteúdo agora.", Toast.LENGTH_LONG).show()
                }
            } finally { progress.visibility = View.GONE }
        }
    }

    /**
     * DetailActivity receives only the card's id and type as extras.
     */
    private fun open(item: MediaCard) = startActivity(Intent(this, DetailActivity::class.java).putExtra("id", item.id).putExtra("type", item.type))
}
