package com.belletia.tmv

/**
 * One playable episode of a series, with the variants (languages) it can be played in.
 */
data class EpisodeInfo(
    val id: Int,
    val season: Int,
    val episode: Int,
    val title: String,
    val image: String = "",
    val plot: String = "",
    val variants: List<TmvVariant> = emptyList(),
)
