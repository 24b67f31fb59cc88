package com.belletia.tmv

import com.belletia.PortalTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TmvApiTest : PortalTest() {
    @Test
    fun liveCallsReturnThePortalsChannelsCategoriesAndAnEncodedUrl() {
        signIn("carla")
        val api = TmvApi(session)
        val all = runBlocking { api.live() }
        assertEquals(listOf(501, 502, 503), all.map { it.id })
        assertTrue(all.all { it.type == "live" })
        assertEquals(listOf("TMV Esportes", "Arena Futebol"), runBlocking { api.live("31") }.map { it.title })
        assertEquals(listOf("30" to "Notícias", "31" to "Esportes"), runBlocking { api.liveCategories() })
        assertEquals(System.getProperty("tmv.base.url") + "/live/carla/mar%C3%A9s-123/501.ts", api.livePlaybackUrl(501))
    }

    @Test
    fun aHeartbeatAfterAnotherTvClaimedCarriesTheTransferFromTheErrorBody() {
        signIn()
        val api = TmvApi(session)
        assertTrue(runBlocking { api.claimAccess() }.active)
        claimFromAnotherTv(deviceName = "TV do Quarto")
        val error = runCatching { runBlocking { api.heartbeatAccess() } }.exceptionOrNull() as TmvApiException
        assertEquals(423, error.httpCode)
        assertEquals("transferred" to "TV do Quarto", error.access!!.state to error.access!!.activeDeviceName)
        assertTrue(error.access!!.needsClaim)
    }
}
