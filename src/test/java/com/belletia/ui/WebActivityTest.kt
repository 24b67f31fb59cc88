package com.belletia.ui

import android.view.View
import android.webkit.WebView
import com.belletia.R
import com.belletia.tmv.TmvConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun opensTheRequestsPageOfThePortal() {
        val web = Host.launch(WebActivity::class.java)
        assertEquals(System.getProperty("tmv.base.url") + "/pedidos/", TmvConfig.REQUESTS_URL)
        assertEquals(TmvConfig.REQUESTS_URL, shadowOf(web.findViewById<WebView>(R.id.web)).lastLoadedUrl)

        web.findViewById<View>(R.id.search).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
        web.findViewById<View>(R.id.back).performClick()
        assertTrue(web.isFinishing)
    }
}
