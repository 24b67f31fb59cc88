/*
 * Chooses a MIME type for a media URL from an explicit extension or the URL path's own extension.
 * It also maps varied language codes to common tags, and uses those tags to compare languages and
 * to build Portuguese labels.
 */
package com.belletia.tmv

import java.util.Locale

object NativePlaybackPolicy {
    /**
     * Strips the query and fragment before taking the last path segment, so "a/b.M3U8?x=1" yields
     * "m3u8"; a segment with no dot yields an empty string.
     */
    private fun pathExtension(url: String): String {
        return url
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('/')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
    }

    fun isHls(url: String, extension: String = ""): Boolean {
        return extension.equals("m3u8", ignoreCase = true) || pathExtension(url) == "m3u8"
    }

    fun mimeType(url: String, extension: String = ""): String? = when {
        isHls(url, extension) -> "application/x-mpegURL"
        extension.equals("mp4", ignoreCase = true) || pathExtension(url) == "mp4" -> "video/mp4"
        else -> null
    }

    fun language(code: String): String {
        return when (code.trim().lowercase(Locale.ROOT)) {
            "", "und", "original" -> ""
            "pt", "por", "br", "pt-br" -> "pt-BR"
            "en", "eng", "us" -> "en"
            "ja", "jpn", "jp" -> "ja"
            else -> code.trim().lowercase(Locale.ROOT)
        }
    }

    fun sameLanguage(first: String, second: String): Boolean {
        // Compares only the primary subtag, so "pt-BR" and "por" both reduce to "pt" and match;
        // two blank or "und" codes never match.
        val leftLanguage = language(first).substringBefore('-')
        val rightLanguage = language(second).substringBefore('-')
        return leftLanguage.isNotBlank() && leftLanguage.equals(rightLanguage, ignoreCase = true)
    }

    fun languageLabel(code: String): String {
        val normalized = language(code)
        // Codes not listed here fall back to the platform's Portuguese display name for the raw
        // code, or to the code itself when that name is blank.
        return when (normalized.substringBefore('-')) {
            "pt" -> "Português"
            "en" -> "Inglês"
            "es" -> "Espanhol"
            "ja" -> "Japonês"
            "" -> "Original"
            else -> Locale.forLanguageTag(code)
                .getDisplayLanguage(Locale.forLanguageTag("pt-BR"))
                .ifBlank { code }
        }
    }
}
