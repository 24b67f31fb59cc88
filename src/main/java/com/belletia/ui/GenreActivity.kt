/*
 * Shows a grid of movie or series genres loaded from TmvApi and opens CatalogActivity for the
 * tapped one. The "type" extra picks series when it equals "series" and movies otherwise, and that
 * choice sets the title, the API call and the catalog mode together.
 */
package com.belletia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belletia.R
import com.belletia.adapter.TmvGenreAdapter
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvApi
import kotlinx.coroutines.launch

class GenreActivity : TmvBaseActivity() { override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_genres)
        val type = intent.getStringExtra("type") ?: "movie"
        findViewById<TextView>(R.id.title).text = if (type == "series") "Séries por gênero" else "Filmes por gênero"
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        val progress = findViewById<ProgressBar>(R.id.progress)
        val grid = findViewById<RecyclerView>(R.id.grid)
        // Integer division by 230 is clamped to 4..7 columns, so 1280dp gives 5 and 800dp gives 3,
        // raised to 4.
        val columns = (resources.configuration.screenWidthDp / 230).coerceIn(4, 7)
        grid.layoutManager = GridLayoutManager(this, columns)
        val api = TmvApi(SessionManager(this))
        progress.visibility = View.VISIBLE
        // The load runs in lifecycleScope, and finally hides the spinner whether it succeeds or
        // fails.
        lifecycleScope.launch {
            try {
                val genres = if (type == "series") api.seriesCategories() else api.movieCategories()
                // Each genre is a pair whose first value becomes category_id and second the
                // catalog title.
                grid.adapter = TmvGenreAdapter(genres) { genre ->
                    val mode = if (type == "series") "series_genre" else "movie_genre"
                    startActivity(Intent(this@GenreActivity, CatalogActivity::class.java)
                        .putExtra("mode", mode)
                        .putExtra("title", genre.second)
                        .putExtra("category_id", genre.first))
                }
            } catch (exc: Exception) {
                // The toast appears only when handleApiFailure returns false for the exception.
                if (!handleApiFailure(exc)) Toast.makeText(this@GenreActivity, "Não foi possível carregar os gêneros agora.", Toast.LENGTH_LONG).show()
            } finally { progress.visibility = View.GONE }
        }
    } }
