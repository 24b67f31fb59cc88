/*
 * Wraps the service's HTTP endpoints behind suspend functions that return parsed account, access,
 * catalog and category data. Every request URL is built by contentQuery or deviceQuery, which put
 * the session credentials in the query string, and device-scoped calls also carry the device
 * identity. All traffic goes through requestJson, which blocks on the IO dispatcher and turns
 * non-2xx responses into TmvApiException. Results are parsed with parseAccount, parseAccess and
 * TmvJson, and missing JSON fields fall back to defaults instead of failing.
 */
package com.belletia.tmv

import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class TmvApi(private val session: SessionManager) {
    /**
     * One client is shared by every call, so the 20 s connect and 35 s read timeouts and the
     * redirect following apply to all endpoints.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Credentials are appended before the extra entries, and the Uri builder percent-encodes each
     * value, so a search term like "a&b" stays a single q parameter.
     */
    private fun contentQuery(url: String, extra: Map<String, String> = emptyMap()): String {
        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("username", session.username)
            .appendQueryParameter("password", session.password)
        extra.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        return builder.build().toString()
    }

    /**
     * Adds the device identity on top of the credentials so the server can tie access claims and
     * heartbeats to this device; device_type is always sent as "TV".
     */
    private fun deviceQuery(url: String, extra: Map<String, String> = emptyMap()): String {
        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("username", session.username)
            .appendQueryParameter("password", session.password)
            .appendQueryParameter("device_id", session.deviceId)
            .appendQueryParameter("device_type", "TV")
            .appendQueryParameter("device_name", session.deviceName)
        extra.forEach { (k, v) -> builder.appendQueryParameter(k, v) }
        return builder.build().toString()
    }

    /**
     * Runs the blocking execute() on Dispatchers.IO, so callers may suspend from the main thread.
     * When post is true it sends an empty body, and on success it returns the raw body text
     * unparsed.
     */
    private suspend fun requestJson(url: String, post: Boolean = false): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", TmvConfig.USER_AGENT)
            .apply {
                if (post) post(ByteArray(0).toRequestBody(null)) else get()
            }
            .build()
        // use closes the response even when the error branch throws.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Error bodies may not be JSON; runCatching turns a parse failure into null, which
                // leaves code and message empty.
                val json = runCatching { JSONObject(body) }.getOrNull()
                val code = json?.optString("code").orEmpty()
                val message = json?.optString("message").orEmpty()
                // The fallback is used only when the server message is blank. For example, a 423
                // with body "{}" throws with the in-use-elsewhere message.
                val fallback = when (response.code) {
                    401 -> "Usuário ou senha inválidos."
                    403 -> "Sua assinatura precisa ser renovada."
                    423 -> "Esta conta está em uso em outro aparelho."
                    else -> "Erro ${response.code} ao acessar o The Movie Verse."
                }
                // Access details are read from data.tmv_access first and from top-level tmv_access
                // second, so the exception can carry the blocking device's state.
                val accessObj = json?.optJSONObject("data")?.optJSONObject("tmv_access") ?: json?.optJSONObject("tmv_access")
                throw TmvApiException(response.code, code, message.ifBlank { fallback }, accessObj?.let(::parseAccess))
            }
            body
        }
    }

    /**
     * Checks only the credentials, not the device fields. If "account" is missing, an empty object
     * is parsed, so every field takes its default.
     */
    suspend fun validateLogin(): AccountInfo {
        val root = JSONObject(requestJson(contentQuery(TmvConfig.API_V2 + "/account")))
        if (!root.optBoolean("success", false)) throw IllegalStateException("Não foi possível autenticar")
        return parseAccount(root.optJSONObject("account") ?: JSONObject())
    }

    suspend fun validateSession(): TmvAccountState {
        val root = JSONObject(requestJson(deviceQuery(TmvConfig.API_V2 + "/account")))
        if (!root.optBoolean("success", false)) throw IllegalStateException("Não foi possível autenticar")
        return TmvAccountState(parseAccount(root.optJSONObject("account") ?: JSONObject()), root.optJSONObject("access")?.let(::parseAccess))
    }

    /**
     * Unlike validateSession, this does not check the success flag. A 2xx response without
     * "access" yields a null access.
     */
    suspend fun accessStatus(): TmvAccountState {
        val root = JSONObject(requestJson(deviceQuery(TmvConfig.API_V2 + "/access/status")))
        return TmvAccountState(parseAccount(root.optJSONObject("account") ?: JSONObject()), root.optJSONObject("access")?.let(::parseAccess))
    }

    /**
     * If the response has no "access" object, the result has state "active" but active=false,
     * because those are parseAccess's defaults.
     */
    suspend fun claimAccess(): TmvAccessInfo {
        val root = JSONObject(requestJson(deviceQuery(TmvConfig.API_V2 + "/access/claim"), post = true))
        return parseAccess(root.optJSONObject("access") ?: JSONObject())
    }

    suspend fun heartbeatAccess(): TmvAccessInfo {
        val root = JSONObject(requestJson(deviceQuery(TmvConfig.API_V2 + "/access/heartbeat"), post = true))
        return parseAccess(root.optJSONObject("access") ?: JSONObject())
    }

    suspend fun home(limit: Int = 18): JSONObject {
        return JSONObject(requestJson(contentQuery(TmvConfig.API_V2 + "/home", mapOf("limit" to limit.toString()))))
    }

    suspend fun search(term: String): List<MediaCard> {
        val root = JSONObject(requestJson(contentQuery(TmvConfig.API_V2 + "/search", mapOf("q" to term))))
        return TmvJson.mediaList(root.optJSONArray("items"))
    }

    suspend fun movieDetail(id: Int): JSONObject = JSONObject(requestJson(contentQuery(TmvConfig.API_V2 + "/movie/" + id)))
    suspend fun seriesDetail(id: Int): JSONObject = JSONObject(requestJson(contentQuery(TmvConfig.API_V2 + "/series/" + id)))

    /**
     * "action" is inserted first, so a key of the same name in extra would replace it. A non-array
     * body makes the JSONArray constructor throw.
     */
    private suspend fun playerArray(action: String, extra: Map<String, String> = emptyMap()): JSONArray {
        val params = mutableMapOf("action" to action)
        params.putAll(extra)
        return JSONArray(requestJson(contentQuery(TmvConfig.PLAYER_API, params)))
    }

    suspend fun movies(categoryId: String = ""): List<MediaCard> {
        // A blank category sends no category_id, which requests the unfiltered list.
        val extra = if (categoryId.isBlank()) emptyMap() else mapOf("category_id" to categoryId)
        return TmvJson.mediaList(playerArray("get_vod_streams", extra), "movie")
    }

    suspend fun series(categoryId: String = ""): List<MediaCard> {
        val extra = if (categoryId.isBlank()) emptyMap() else mapOf("category_id" to categoryId)
        return TmvJson.mediaList(playerArray("get_series", extra), "series")
    }

    suspend fun live(categoryId: String = ""): List<MediaCard> {
        val extra = if (categoryId.isBlank()) emptyMap() else mapOf("category_id" to categoryId)
        return TmvJson.mediaList(playerArray("get_live_streams", extra), "live")
    }

    /**
     * Entries that are not objects, or that have a blank id or name, are skipped, so the list can
     * be shorter than the array.
     */
    private suspend fun categories(action: String): List<Pair<String, String>> {
        val array = playerArray(action)
        return buildList {
            for (i in 0 until array.length()) {
                val c = array.optJSONObject(i) ?: continue
                val id = c.optString("category_id")
                val name = c.optString("category_name")
                if (id.isNotBlank() && name.isNotBlank()) add(id to name)
            }
        }
    }

    suspend fun movieCategories(): List<Pair<String, String>> = categories("get_vod_categories")
    suspend fun seriesCategories(): List<Pair<String, String>> = categories("get_series_categories")
    suspend fun liveCategories(): List<Pair<String, String>> = categories("get_live_categories")

    /**
     * Builds the URL locally without a request. For id 42 with the default extension, the path
     * ends in /live/<encoded user>/<encoded pass>/42.ts.
     */
    fun livePlaybackUrl(id: Int, extension: String = "ts"): String =
        TmvConfig.BASE_URL + "/live/" + Uri.encode(session.username) + "/" + Uri.encode(session.password) + "/" + id + "." + extension

    /**
     * Values absent from the JSON fall back to the session username or fixed defaults.
     * days_remaining becomes "" for a JSON null, and a number 7 becomes "7". Without
     * subscription_active, activity is derived from status, so {"status":"expired"} gives false
     * because the comparison ignores case.
     */
    fun parseAccount(o: JSONObject): AccountInfo = AccountInfo(
        username = o.optString("username", session.username),
        status = o.optString("status", "Active"),
        plan = o.optString("plan", ""),
        expiresAt = o.optString("expires_at", ""),
        daysRemaining = if (o.isNull("days_remaining")) "" else o.opt("days_remaining")?.toString().orEmpty(),
        subscriptionActive = if (o.has("subscription_active")) o.optBoolean("subscription_active", true) else !o.optString("status", "Active").equals("Expired", ignoreCase = true),
        subscriptionStatus = o.optString("subscription_status", if (o.optBoolean("subscription_active", true)) "ativa" else "expirada")
    )

    /**
     * Every missing flag defaults to false and generation to 0, while a missing state reads
     * "active".
     */
    fun parseAccess(o: JSONObject): TmvAccessInfo = TmvAccessInfo(
        state = o.optString("state", "active"),
        active = o.optBoolean("active", false),
        blocked = o.optBoolean("blocked", false),
        transferred = o.optBoolean("transferred", false),
        available = o.optBoolean("available", false),
        activeDeviceName = o.optString("active_device_name", ""),
        activeDeviceType = o.optString("active_device_type", ""),
        generation = o.optLong("generation", 0L)
    )
}
