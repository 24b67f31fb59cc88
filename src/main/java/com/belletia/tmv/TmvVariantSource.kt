/*
 * Describes one source stream; resolvedUrl prefers directUrl unless it is blank, then playbackUrl.
 */
package com.belletia.tmv

data class TmvVariantSource(
    val name: String,
    val quality: Int,
    val extension: String,
    val playbackUrl: String,
    val directUrl: String = "",
) {
    fun resolvedUrl(): String = directUrl.ifBlank { playbackUrl }
}
