// Stand-in for the streaming portal, which can't be had here: a small HTTP server on this machine
// (the JDK's own) that answers the portal's REST API (wp-json/tmv/v2/iptv/...), its player API
// (player_api.php?action=...) and the update's version.json from the data in stubs/portal.json.
// Every answer is worked out from the request and that data: credentials, one TV per account
// (claim, heartbeat, transfer), search, categories, limits and ids, with 401/403/404/423 errors in
// the JSON shape TmvApi reads; /media/ serves the files that stubs/media.sh takes from Debian's
// packages, and /live/ a channel's media. The subscription is a paid one: every account answers
// unpaid.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

open class PortalStub(dataFile: File = File("stubs/portal.json"), private val mediaDir: File = File("target/stub-media")) {
    private class Holder(val deviceId: String, val name: String, val type: String, val generation: Long)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
        constructor(status: Int, body: String) : this(status, body.toByteArray())
    }

    /** The stand-in's data; a test may change it before the app asks. */
    val data = JSONObject(dataFile.readText())
    /** Every request's path and query, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val holders = HashMap<String, Holder>()
    private val formerHolders = HashMap<String, MutableSet<String>>()
    private var generation = 0L
    private var server: HttpServer? = null

    /** Whether the account's subscription is paid: no account is, here. */
    protected open fun isPaid(username: String): Boolean = false

    /** Starts on the port of the app's "tmv.base.url" setting. */
    fun start(): PortalStub {
        val base = URI(System.getProperty("tmv.base.url") ?: error("tmv.base.url is not set"))
        server = HttpServer.create(InetSocketAddress("127.0.0.1", base.port), 0).apply {
            createContext("/") { exchange -> answer(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        requests.add(exchange.requestURI.toString())
        val reply = try {
            route(exchange.requestMethod, exchange.requestURI.rawPath, query(exchange.requestURI.rawQuery))
        } catch (e: Exception) {
            error(500, "tmv_error", e.toString())
        }
        val bytes = reply.body
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    @Synchronized
    private fun route(method: String, path: String, q: Map<String, String>): Reply {
        if (path == "/apk/version.json") return ok(JSONObject().put("tmvIptv", data.getJSONObject("version")))
        if (path.startsWith("/media/")) return media(path.removePrefix("/media/"))
        // A live channel's stream, /live/<user>/<password>/<id>.<ext>: its credentials are in the path.
        val live = Regex("/live/([^/]+)/([^/]+)/([^/.]+)\\.[^/]+").matchEntire(path)
        val username = live?.let { URLDecoder.decode(it.groupValues[1], "UTF-8") } ?: q["username"]
        val password = live?.let { URLDecoder.decode(it.groupValues[2], "UTF-8") } ?: q["password"]
        val account = accounts().firstOrNull { it.getString("username") == username }
        if (account == null || account.getString("password") != password) {
            return error(401, "tmv_invalid_login", "Usuário ou senha inválidos.")
        }
        val user = account.getString("username")
        val device = q["device_id"].orEmpty()
        val api = "/wp-json/tmv/v2/iptv"
        when (path) {
            "$api/account", "$api/access/status" -> return ok(JSONObject()
                .put("success", true)
                .put("account", accountJson(account))
                .apply { if (device.isNotBlank()) put("access", accessJson(user, device)) })
            "$api/access/claim", "$api/access/heartbeat" -> {
                if (method != "POST") return error(405, "tmv_method", "Use POST.")
                if (!isPaid(user)) return expired()
                if (device.isBlank()) return error(400, "tmv_device", "device_id ausente.")
                if (path.endsWith("claim")) {
                    holders[user]?.takeIf { it.deviceId != device }?.let { formerHolders.getOrPut(user) { HashSet() }.add(it.deviceId) }
                    holders[user] = Holder(device, q["device_name"].orEmpty(), q["device_type"].orEmpty(), ++generation)
                }
                val access = accessJson(user, device)
                if (!access.getBoolean("active")) {
                    return Reply(423, JSONObject().put("code", "tmv_access_in_use")
                        .put("message", "Esta conta está em uso em outro aparelho.")
                        .put("data", JSONObject().put("tmv_access", access)).toString())
                }
                return ok(JSONObject().put("success", true).put("access", access))
            }
        }
        if (!isPaid(user)) return expired()
        val limit = q["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        return when {
            live != null -> media(byId("live", live.groupValues[3])?.getString("media") ?: return notFound())
            path == "$api/home" -> ok(JSONObject().put("success", true).put("sections", JSONObject()
                .put("movies", JSONArray(cards(entries("movies"), "movie", limit)))
                .put("series", JSONArray(cards(entries("series"), "series", limit)))
                .put("trending", JSONArray(allCards().filter { it.optBoolean("trending") }.take(limit)))
                .put("top_imdb_movies", JSONArray(cards(topRated("movies"), "movie", limit)))
                .put("top_imdb_series", JSONArray(cards(topRated("series"), "series", limit)))))
            path == "$api/search" -> {
                val term = fold(q["q"].orEmpty().trim())
                ok(JSONObject().put("success", true).put("items", JSONArray(allCards().filter { term.isNotEmpty() && fold(it.getString("title")).contains(term) })))
            }
            path.startsWith("$api/movie/") -> {
                val movie = byId("movies", path.substringAfterLast('/')) ?: return notFound()
                ok(JSONObject().put("success", true).put("item", card(movie, "movie")
                    .put("genres", JSONArray().put(categoryName("movie_categories", movie.getString("category_id"))))
                    .put("variants", variants(movie.optJSONArray("variants")))))
            }
            path.startsWith("$api/series/") -> {
                val series = byId("series", path.substringAfterLast('/')) ?: return notFound()
                val episodes = JSONObject()
                val seasons = series.getJSONObject("seasons")
                seasons.keys().forEach { season ->
                    val list = seasons.getJSONArray(season)
                    episodes.put(season, JSONArray((0 until list.length()).map { i ->
                        val ep = list.getJSONObject(i)
                        JSONObject().put("id", ep.getInt("id")).put("episode_num", ep.getInt("episode"))
                            .put("season", season.toInt()).put("title", ep.getString("title"))
                            .put("plot", ep.optString("plot")).put("variants", variants(ep.optJSONArray("variants")))
                    }))
                }
                ok(JSONObject().put("success", true).put("series", JSONObject()
                    .put("info", JSONObject().put("name", series.getString("title")).put("cover", series.optString("poster"))
                        .put("plot", series.optString("plot")).put("rating", series.optString("rating"))
                        .put("releaseDate", series.optString("release_date"))
                        .put("backdrop_path", JSONArray().apply { series.optString("backdrop").takeIf { it.isNotBlank() }?.let { put(it) } }))
                    .put("episodes", episodes)))
            }
            path == "/player_api.php" -> playerApi(q["action"].orEmpty(), q["category_id"].orEmpty())
            else -> notFound()
        }
    }

    private fun playerApi(action: String, category: String): Reply {
        fun inCategory(list: List<JSONObject>) = list.filter { category.isEmpty() || it.getString("category_id") == category }
        val array = when (action) {
            "get_vod_streams" -> inCategory(entries("movies")).map { m ->
                JSONObject().put("stream_id", m.getInt("id")).put("name", m.getString("title")).put("stream_icon", m.optString("poster"))
                    .put("rating", m.optString("rating")).put("category_id", m.getString("category_id")).put("year", m.optString("year"))
            }
            "get_series" -> inCategory(entries("series")).map { s ->
                JSONObject().put("series_id", s.getInt("id")).put("name", s.getString("title")).put("cover", s.optString("poster"))
                    .put("plot", s.optString("plot")).put("rating", s.optString("rating")).put("category_id", s.getString("category_id"))
                    .put("releaseDate", s.optString("release_date"))
            }
            "get_live_streams" -> inCategory(entries("live")).map { c ->
                JSONObject().put("stream_id", c.getInt("id")).put("name", c.getString("title")).put("stream_icon", c.optString("poster"))
                    .put("category_id", c.getString("category_id"))
            }
            "get_vod_categories" -> entries("movie_categories")
            "get_series_categories" -> entries("series_categories")
            "get_live_categories" -> entries("live_categories")
            else -> return error(400, "tmv_action", "Ação desconhecida: $action")
        }
        return ok(JSONArray(array))
    }

    private fun media(name: String): Reply {
        val file = data.getJSONObject("media").optString(name)
        if (file.isEmpty()) return error(404, "tmv_not_found", "Mídia não encontrada.")
        return Reply(200, File(mediaDir, file).readBytes(), if (file.endsWith(".vtt")) "text/vtt" else "video/mp4")
    }

    private fun accounts() = entries("accounts")

    private fun entries(key: String): List<JSONObject> {
        val array = data.getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun byId(key: String, id: String) = entries(key).firstOrNull { it.getInt("id").toString() == id }

    private fun topRated(key: String) =
        entries(key).filter { (it.optString("rating").toDoubleOrNull() ?: 0.0) >= 8.0 }
            .sortedByDescending { it.getString("rating").toDouble() }

    private fun categoryName(key: String, id: String) =
        entries(key).firstOrNull { it.getString("category_id") == id }?.getString("category_name").orEmpty()

    private fun card(item: JSONObject, type: String) = JSONObject()
        .put("id", item.getInt("id")).put("type", type).put("title", item.getString("title"))
        .put("poster", item.optString("poster")).put("backdrop", item.optString("backdrop"))
        .put("rating", item.optString("rating")).put("year", item.optString("year", item.optString("release_date").take(4)))
        .put("plot", item.optString("plot")).put("category_id", item.getString("category_id"))
        .put("trending", item.optBoolean("trending"))

    private fun cards(items: List<JSONObject>, type: String, limit: Int = Int.MAX_VALUE) =
        items.take(limit).map { card(it, type) }

    private fun allCards() = cards(entries("movies"), "movie") + cards(entries("series"), "series")

    /** Media paths of the data ("/media/...") are served by this stand-in, so they take its address. */
    private fun variants(list: JSONArray?): JSONArray {
        val base = System.getProperty("tmv.base.url").orEmpty()
        val out = JSONArray(list?.toString() ?: "[]")
        for (i in 0 until out.length()) {
            val variant = out.getJSONObject(i)
            variant.optString("subtitle_url").takeIf { it.isNotEmpty() }?.let { variant.put("subtitle_url", base + it) }
            val sources = variant.getJSONArray("sources")
            for (j in 0 until sources.length()) sources.getJSONObject(j).let { it.put("playback_url", base + it.getString("playback_url")) }
        }
        return out
    }

    private fun accountJson(account: JSONObject): JSONObject {
        val paid = isPaid(account.getString("username"))
        val expires = account.getString("expires_at")
        val days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expires)).coerceAtLeast(0)
        return JSONObject().put("username", account.getString("username")).put("plan", account.getString("plan"))
            .put("status", if (paid) "Active" else "Expired").put("expires_at", expires)
            .put("days_remaining", if (paid) days else 0)
            .put("subscription_active", paid).put("subscription_status", if (paid) "ativa" else "expirada")
    }

    private fun accessJson(user: String, device: String): JSONObject {
        val holder = holders[user]
        val state = when {
            !isPaid(user) -> "subscription_required"
            holder == null -> "available"
            holder.deviceId == device -> "active"
            formerHolders[user]?.contains(device) == true -> "transferred"
            else -> "blocked"
        }
        return JSONObject().put("state", state).put("active", state == "active").put("available", state == "available")
            .put("blocked", state == "blocked").put("transferred", state == "transferred")
            .put("active_device_name", holder?.name.orEmpty()).put("active_device_type", holder?.type.orEmpty())
            .put("generation", holder?.generation ?: 0L)
    }

    private fun fold(text: String) =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "").lowercase()

    private fun ok(body: Any) = Reply(200, body.toString())
    private fun error(status: Int, code: String, message: String) =
        Reply(status, JSONObject().put("code", code).put("message", message).put("data", JSONObject().put("status", status)).toString())
    private fun expired() = error(403, "tmv_expired", "Sua assinatura venceu. Renove para continuar.")
    private fun notFound() = error(404, "tmv_not_found", "Título não encontrado.")
}
