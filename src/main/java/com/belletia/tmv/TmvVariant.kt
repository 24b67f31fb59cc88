/*
 * Holds one variant's subtitle settings and sources, and picks its highest-quality source.
 */
package com.belletia.tmv

data class TmvVariant(
    val code: String,
    val group: String,
    val label: String,
    val subtitleDefault: Boolean,
    val subtitleUrl: String,
    val subtitleLanguage: String = "pt-BR",
    val subtitleLabel: String = "Português",
    val subtitleFormat: String = "vtt",
    val sources: List<TmvVariantSource>,
) {
    /**
     * Returns null for empty sources; on ties it returns the first one listed.
     */
    fun bestSource(): TmvVariantSource? = sources.maxByOrNull { it.quality }
}
