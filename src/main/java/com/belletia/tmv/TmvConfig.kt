package com.belletia.tmv

object TmvConfig {
    const val BASE_URL = "https://streaming.example"
    const val PLAYER_API = "$BASE_URL/player_api.php"
    const val API_V2 = "$BASE_URL/wp-json/tmv/v2/iptv"
    /**
     * Every URL derives from BASE_URL, so changing it moves all endpoints.
     */
    const val REQUESTS_URL = "$BASE_URL/pedidos/"
    const val USER_AGENT = "TMVIPTV/1.3.2 (TV Only)"
}
