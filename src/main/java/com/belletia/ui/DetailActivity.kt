/*
 * Shows the detail screen for the movie or series named by the "id" and "type" extras. It fetches
 * the title through TmvApi on the lifecycle scope and fills the shared views via common. A movie
 * gets one play button over its variants. A series is flattened into one episode queue across
 * seasons, with a play-from-start button and one card per episode that opens the player at that
 * episode's index in the queue. A failed load goes to handleApiFailure first and shows a toast
 * only if that returns false.
 */
package com.belletia.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.belletia.R
import com.belletia.tmv.EpisodeInfo
import com.belletia.tmv.SessionManager
import com.belletia.tmv.TmvApi
import com.belletia.tmv.TmvJson

import kotlinx.coroutines.launch

import org.json.JSONObject

class DetailActivity : TmvBaseActivity() {

    /**
     * Built in onCreate before load runs, so load must not be called any earlier.
     */
    private lateinit var api: TmvApi
    /**
     * Stays 0 when the "id" extra is missing.
     */
    private var itemId = 0
    /**
     * Any value other than "series" loads movie detail, but common still uses the 260-char plot
     * limit for it.
     */
    private var type = "movie"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        api = TmvApi(SessionManager(this))
        itemId = intent.getIntExtra("id", 0)
        type = intent.getStringExtra("type") ?: "movie"
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        load()
    }

    /**
     * lifecycleScope cancels this coroutine when the activity is destroyed, so a fetch still
     * running then never binds views.
     */
    private fun load() = lifecycleScope.launch {
        try {
            if (type == "series") bindSeries(api.seriesDetail(itemId)) else bindMovie(api.movieDetail(itemId))
        } catch (e: Exception) {
            if (!handleApiFailure(e)) {
                Toast.makeText(this@DetailActivity, "Não foi possível abrir este título agora.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Collapses whitespace, then cuts at the last space within maxChars and strips trailing
     * punctuation before adding "…". Example: "Hello world, again" with 13 gives "Hello world, ",
     * then "Hello world,", then "Hello world…".
     */
    private fun compactPlot(raw: String, maxChars: Int): String {
        val clean = raw.replace(Regex("\\s+"), " ").trim()
        if (clean.length <= maxChars) return clean
        val cut = clean.take(maxChars).substringBeforeLast(" ").trimEnd(',', ';', ':', '-', ' ')
        // If the word cut leaves nothing but punctuation or spaces, falls back to a hard cut at
        // maxChars.
        return (if (cut.isBlank()) clean.take(maxChars).trim() else cut) + "…"
    }

    /**
     * Fills title, meta, plot and images from a card object, with "name", "description" and
     * "cover" as fallback keys. Blank meta parts are dropped: year "2020", rating "7.5" and genres
     * Drama and Crime give "2020   ★ 7.5   Drama • Crime".
     */
    private fun common(card: JSONObject) {
        findViewById<TextView>(R.id.title).text = card.optString("title", card.optString("name"))
        findViewById<TextView>(R.id.meta).text = listOf(
            card.optString("year"),
            if (card.optString("rating").isNotBlank()) "★ ${card.optString("rating")}" else "",
            card.optJSONArray("genres")?.let { a -> (0 until a.length()).joinToString(" • ") { a.optString(it) } }.orEmpty()
        ).filter { it.isNotBlank() }.joinToString("   ")
        val rawPlot = card.optString("plot", card.optString("description"))
        findViewById<TextView>(R.id.plot).text = compactPlot(rawPlot, if (type == "movie") 300 else 260)
        val poster = card.optString("poster", card.optString("cover"))
        // A blank poster or backdrop skips Glide, so that ImageView keeps whatever the layout gave
        // it.
        if (poster.isNotBlank()) Glide.with(this).load(poster).into(findViewById<ImageView>(R.id.poster))
        val backdrop = card.optString("backdrop").ifBlank { null }
        if (backdrop != null) Glide.with(this).load(backdrop).centerCrop().into(findViewById<ImageView>(R.id.backdrop))
    }

    private fun bindMovie(root: JSONObject) {
        // Without an "item" object the method returns and the screen stays unfilled.
        val item = root.optJSONObject("item") ?: return
        common(item)
        val variants = TmvJson.variants(item.optJSONArray("variants"))
        findViewById<Button>(R.id.playButton).apply {
            visibility = View.VISIBLE
            text = "▶ Assistir"
            setOnClickListener {
                // The click launches the player even when variants is empty.
                startActivity(PlayerActivity.intentForVariants(this@DetailActivity, item.optString("title"), variants))
            }
        }
        findViewById<TextView>(R.id.languageInfo).apply {
            visibility = if (variants.isNotEmpty()) View.VISIBLE else View.GONE
            text = "Idiomas disponíveis: " + variants.joinToString(" • ") { it.label }
        }
        findViewById<LinearLayout>(R.id.episodesContainer).visibility = View.GONE
        findViewById<ScrollView>(R.id.detailScroll).isVerticalScrollBarEnabled = false
        // Posted so focus is requested after the button has been laid out.
        findViewById<Button>(R.id.playButton).post {
            findViewById<Button>(R.id.playButton).requestFocus()
        }
    }

    /**
     * Maps the series "info" keys onto the card keys common reads. The year is the first four
     * chars of releaseDate ("2019-05-01" gives "2019"), and the backdrop is the first entry of
     * backdrop_path.
     */
    private fun bindSeries(root: JSONObject) {
        val series = root.optJSONObject("series") ?: return
        val info = series.optJSONObject("info") ?: JSONObject()
        common(JSONObject().apply {
            put("title", info.optString("name")); put("poster", info.optString("cover")); put("plot", info.optString("plot"))
            put("rating", info.optString("rating")); put("backdrop", info.optJSONArray("backdrop_path")?.takeIf{it.length()>0}?.optString(0).orEmpty()); put("year", info.optString("releaseDate").take(4))
        })
        findViewById<TextView>(R.id.languageInfo).visibility = View.GONE
        val container = findViewById<LinearLayout>(R.id.episodesContainer)
        container.visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.detailScroll).isVerticalScrollBarEnabled = true
        // Clears old cards so a repeated bind does not stack duplicates.
        container.removeAllViews()
        // With no "episodes" object this returns before the play button is touched, so it keeps
        // its layout state.
        val eps = series.optJSONObject("episodes") ?: return
        // Non-numeric season keys sort after the numbered seasons
        val keys = eps.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 999 }

        // The queue order is season order, then array order within a season. The index in this
        // list is what the player receives.
        val episodeQueue = ArrayList<EpisodeInfo>()
        for (seasonKey in keys) {
            val arr = eps.optJSONArray(seasonKey) ?: continue
            for (i in 0 until arr.length()) {
                val ep = arr.optJSONObject(i) ?: continue
                val variants = TmvJson.variants(ep.optJSONArray("variants"))
                // Episodes without variants are left out of the queue and so get no card either.
                if (variants.isEmpty()) continue
                episodeQueue.add(EpisodeInfo(
                    id = ep.optInt("id", ep.optInt("episode_num")),
                    season = seasonKey.toIntOrNull() ?: ep.optInt("season", 0),
                    episode = ep.optInt("episode_num", ep.optInt("episode", i + 1)),
                    title = ep.optString("title", ep.optString("name")),
                    image = ep.optString("info_image", ep.optString("image", ep.optString("movie_image"))),
                    plot = ep.optString("plot", ep.optString("info_plot")),
                    variants = variants
                ))
            }
        }

        findViewById<Button>(R.id.playButton).apply {
            if (episodeQueue.isNotEmpty()) {
                visibility = View.VISIBLE
                text = "▶ Assistir do início"
                setOnClickListener {
                    startActivity(PlayerActivity.intentForEpisode(this@DetailActivity, episodeQueue, 0))
                }
                post { requestFocus() }
            } else {
                visibility = View.GONE
            }
        }

        // A header is added for every key, even one with no playable episodes.
        keys.forEach { seasonKey ->
            TextView(this).apply {
                text = "Temporada $seasonKey"
                TextViewCompat.setTextAppearance(this, R.style.TmvSubsectionTitle)
                setPadding(0, 14, 0, 7)
            }.also { container.addView(it) }

            // Cards go under this header when their season equals the key's number. A non-numeric
            // key collects the episodes whose season is 0.
            val seasonNumber = seasonKey.toIntOrNull() ?: 0
            episodeQueue.withIndex().filter { it.value.season == seasonNumber }.forEach { indexed ->
                val queueIndex = indexed.index
                val ep = indexed.value
                val card = MaterialCardView(this).apply {
                    isFocusable = true
                    isClickable = true
                    radius = 10f
                    setCardBackgroundColor(ContextCompat.getColor(this@DetailActivity, R.color.surface_dark))
                    strokeColor = ContextCompat.getColor(this@DetailActivity, R.color.tmv_red)
                    strokeWidth = 1
                    val txt = TextView(this@DetailActivity).apply {
                        setPadding(16, 10, 16, 10)
                        setTextColor(ContextCompat.getColor(this@DetailActivity, R.color.white))
                        textSize = 12f
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        // Variant labels are appended only when there is more than one to choose
                        // from.
                        text = "Episódio ${ep.episode}  •  ${ep.title}" + if (ep.variants.size > 1) "   [" + ep.variants.joinToString("/") { it.label } + "]" else ""
                    }
                    addView(txt)
                    setOnClickListener {
                        startActivity(PlayerActivity.intentForEpisode(this@DetailActivity, episodeQueue, queueIndex))
                    }
                    // Enlarges the focused card by 2% over 100 ms and restores it when focus
                    // leaves.
                    setOnFocusChangeListener { v, focused -> v.animate().scaleX(if (focused) 1.02f else 1f).scaleY(if(focused) 1.02f else 1f).setDuration(100).start() }
                }
                // The bottom margin is a raw pixel value, not converted from dp.
                container.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 6 })
            }
        }
    }
}
