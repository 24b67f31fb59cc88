/*
 * Checks that navRequests opens WebActivity on the portal's /pedidos/ page, built from
 * tmv.base.url, and that its search and back buttons work.
 */
package com.belletia.ui

import android.view.View
import android.webkit.WebView
import com.belletia.PortalTest
import com.belletia.R
import com.belletia.tmv.TmvConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Host

class WebActivityTest : PortalTest() {
    @Test
    fun pedidosOpensTheRequestsPageOfThePortal() {
        signIn()
        Host.launch(MainActivity::class.java).findViewById<View>(R.id.navRequests).performClick()
        val web = Host.next() as WebActivity
        assertEquals(System.getProperty("tmv.base.url") + "/pedidos/", TmvConfig.REQUESTS_URL)
        // The shadow WebView's lastLoadedUrl shows the address the activity actually loaded.
        assertEquals(TmvConfig.REQUESTS_URL, shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl)

        web.findViewById<View>(R.id.search).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
        web.findViewById<View>(R.id.back).performClick()
        assertTrue(web.isFinishing)
    }
}
