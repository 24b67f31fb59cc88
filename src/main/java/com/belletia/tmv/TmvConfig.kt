package com.belletia.tmv

object TmvConfig {
    /**
     * Read from the "tmv.base.url" setting (a Java system property) when it is given, so a run or
     * a test can point the app at another portal.
     */
    val BASE_URL: String = System.getProperty("tmv.base.url") ?: "https://streaming.example"
    val PLAYER_API = "$BASE_URL/player_api.php"
    val API_V2 = "$BASE_URL/wp-json/tmv/v2/iptv"
    /**
     * Every URL derives from BASE_URL, so changing it moves all endpoints.
     */
    val REQUESTS_URL = "$BASE_URL/pedidos/"
    const val USER_AGENT = "TMVIPTV/1.3.2 (TV Only)"
}
