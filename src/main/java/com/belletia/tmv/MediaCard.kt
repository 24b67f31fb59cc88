package com.belletia.tmv

/**
 * One tile of the catalogue: a movie, a series or a live channel, as TmvJson maps it.
 */
data class MediaCard(
    val id: Int,
    val type: String,
    val title: String,
    val poster: String = "",
    val backdrop: String = "",
    val rating: String = "",
    val year: String = "",
    val plot: String = "",
    val categoryId: String = "",
)
