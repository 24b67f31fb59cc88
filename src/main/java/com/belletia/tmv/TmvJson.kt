/*
 * Converts JSON objects and arrays into MediaCard, TmvVariant and EpisodeInfo values, and writes
 * variants and episodes back to JSON strings. Missing keys are handled by chained optString and
 * optInt fallbacks. The list readers skip entries that are not objects and return an empty list
 * for a null array. episodes hands each entry's variants to variants, and episodesToJson reparses
 * the output of variantsToJson, so both readers and both writers share one key layout.
 */
package com.belletia.tmv

import org.json.JSONArray
import org.json.JSONObject

object TmvJson {
    fun mediaCard(o: JSONObject, forcedType: String? = null): MediaCard {
        // forcedType wins, then the "type" key; otherwise a present series_id gives "series", e.g.
        // {"series_id":5} becomes "series", and anything else becomes "movie".
        val type = forcedType ?: o.optString("type", if (o.has("series_id")) "series" else "movie")
        // The key order depends on type, e.g. "live" with {"id":3,"num":9} and no stream_id gives
        // 3; if every key is missing, optInt yields 0.
        val id = when (type) {
            "series" -> o.optInt("series_id", o.optInt("id", o.optInt("num")))
            "live" -> o.optInt("stream_id", o.optInt("id", o.optInt("num")))
            else -> o.optInt("id", o.optInt("stream_id", o.optInt("num")))
        }
        val poster = o.optString("poster", o.optString("stream_icon", o.optString("cover", "")))
        // A "backdrop" key wins even when its value is empty; otherwise the first element of a
        // non-empty backdrop_path array is used.
        val backdrop = when {
            o.has("backdrop") -> o.optString("backdrop")
            (o.optJSONArray("backdrop_path")?.length() ?: 0) > 0 -> o.optJSONArray("backdrop_path")?.optString(0) ?: ""
            else -> ""
        }
        return MediaCard(
            id = id,
            type = type,
            title = o.optString("title", o.optString("name", "")),
            poster = poster,
            backdrop = backdrop,
            rating = o.opt("rating")?.toString() ?: "",
            year = o.optString("year", o.optString("releaseDate", "")),
            plot = o.optString("plot", o.optString("description", "")),
            categoryId = o.optString("category_id", ""),
        )
    }

    fun mediaList(a: JSONArray?, forcedType: String? = null): List<MediaCard> {
        val out = mutableListOf<MediaCard>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val item = mediaCard(o, forcedType)
            // Entries with an id of zero or less are dropped unless the type ends in "genre"; a
            // forcedType ending in "genre" keeps every object entry.
            if (item.id > 0 || item.type.endsWith("genre")) out.add(item)
        }
        return out
    }

    fun variants(a: JSONArray?): List<TmvVariant> {
        val out = mutableListOf<TmvVariant>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val sources = mutableListOf<TmvVariantSource>()
            val sa = o.optJSONArray("sources")
            if (sa != null) {
                for (j in 0 until sa.length()) {
                    val s = sa.optJSONObject(j) ?: continue
                    // extension defaults to "mp4", and directUrl falls back to the direct_source
                    // key, then to an empty string.
                    sources.add(
                        TmvVariantSource(
                            name = s.optString("name"),
                            quality = s.optInt("quality"),
                            extension = s.optString("container_extension", "mp4"),
                            playbackUrl = s.optString("playback_url"),
                            directUrl = s.optString("direct_url", s.optString("direct_source", "")),
                        )
                    )
                }
            }
            val code = o.optString("code", "original")
            // This is only used when subtitle_lang is absent; the match ignores case, so "JP"
            // gives "ja", and any other code, including the default "original", gives "pt-BR".
            val subtitleDefaultLanguage = when (code.lowercase()) {
                "jp", "ja" -> "ja"
                "us", "en" -> "en"
                else -> "pt-BR"
            }
            out.add(
                TmvVariant(
                    code = code,
                    group = o.optString("group", "original"),
                    label = o.optString("label", "Original"),
                    subtitleDefault = o.optBoolean("subtitle_default", false),
                    subtitleUrl = o.optString("subtitle_url", ""),
                    subtitleLanguage = o.optString("subtitle_lang", subtitleDefaultLanguage),
                    subtitleLabel = o.optString("subtitle_label", "Português"),
                    subtitleFormat = o.optString("subtitle_format", "vtt"),
                    sources = sources,
                )
            )
        }
        return out
    }

    /**
     * Writes the same keys that variants reads, with subtitle_lang always written, so a reparse
     * keeps every field; a value read from direct_source comes back under direct_url.
     */
    fun variantsToJson(list: List<TmvVariant>): String {
        val a = JSONArray()
        list.forEach { v ->
            val o = JSONObject()
            o.put("code", v.code).put("group", v.group).put("label", v.label)
                .put("subtitle_default", v.subtitleDefault).put("subtitle_url", v.subtitleUrl)
                .put("subtitle_lang", v.subtitleLanguage).put("subtitle_label", v.subtitleLabel)
                .put("subtitle_format", v.subtitleFormat)
            val sa = JSONArray()
            v.sources.forEach { s ->
                sa.put(
                    JSONObject().put("name", s.name).put("quality", s.quality)
                        .put("container_extension", s.extension).put("playback_url", s.playbackUrl)
                        .put("direct_url", s.directUrl)
                )
            }
            o.put("sources", sa)
            a.put(o)
        }
        return a.toString()
    }

    /**
     * Unlike mediaList, no entry is filtered by id; missing numbers become 0 and missing strings
     * become empty.
     */
    fun episodes(a: JSONArray?): List<EpisodeInfo> {
        val out = mutableListOf<EpisodeInfo>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            out.add(
                EpisodeInfo(
                    id = o.optInt("id"),
                    season = o.optInt("season"),
                    episode = o.optInt("episode"),
                    title = o.optString("title"),
                    image = o.optString("image"),
                    plot = o.optString("plot"),
                    variants = variants(o.optJSONArray("variants"))
                )
            )
        }
        return out
    }

    fun episodesToJson(list: List<EpisodeInfo>): String {
        val a = JSONArray()
        list.forEach { ep ->
            a.put(
                JSONObject().put("id", ep.id).put("season", ep.season).put("episode", ep.episode)
                    .put("title", ep.title).put("image", ep.image).put("plot", ep.plot)
                    .put("variants", JSONArray(variantsToJson(ep.variants)))
            )
        }
        return a.toString()
    }
}
