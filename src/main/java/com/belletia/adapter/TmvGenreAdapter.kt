/*
 * Binds a fixed list of genre pairs into tiles. onBindViewHolder writes the pair's second element,
 * the name, into the tile text and makes a click anywhere on the tile pass the whole pair, id
 * included, to the callback given at construction. The list cannot be replaced, so the count never
 * changes after the adapter is built.
 */
package com.belletia.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.R

/**
 * Genre tiles; each pair is (category id, name) and a click hands the pair on.
 */
class TmvGenreAdapter(
    private val genres: List<Pair<String, String>>,
    private val onClick: (Pair<String, String>) -> Unit,
) : RecyclerView.Adapter<TmvGenreAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.genreTitle)
    }

    override fun getItemCount(): Int = genres.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tmv_genre, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val genre = genres[position]
        holder.title.text = genre.second
        holder.itemView.setOnClickListener { onClick(genre) }
    }
}
