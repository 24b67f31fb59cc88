/*
 * Shows poster tiles for MediaCard lists. The list can start empty through the secondary
 * constructor and be replaced later through submit, which redraws every tile at once instead of
 * working out the changed positions. Each bound tile shows the title, loads the poster with Glide
 * and forwards its own card to the click callback.
 */
package com.belletia.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belletia.R
import com.belletia.tmv.MediaCard
import com.bumptech.glide.Glide

/**
 * Poster tiles for rows and grids; a click hands the card on.
 */
class TmvMediaAdapter(
    private var items: List<MediaCard>,
    private val onClick: (MediaCard) -> Unit,
) : RecyclerView.Adapter<TmvMediaAdapter.Holder>() {
    constructor(onClick: (MediaCard) -> Unit) : this(emptyList(), onClick)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val title: TextView = view.findViewById(R.id.title)
    }

    fun submit(list: List<MediaCard>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tmv_media, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // A blank poster address is turned into null, so Glide does not try to load it and the
        // placeholder drawable stays in the tile.
        Glide.with(holder.poster).load(item.poster.ifBlank { null })
            .placeholder(R.drawable.tmv_placeholder)
            .into(holder.poster)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
