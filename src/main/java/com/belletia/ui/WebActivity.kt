/*
 * Opens TmvConfig.REQUESTS_URL in a WebView with JavaScript and DOM storage enabled. A back button
 * finishes the screen, and a search button opens SearchActivity on top of it.
 */
package com.belletia.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.belletia.R
import com.belletia.tmv.TmvConfig

/** Navegador integrado para a página de pedidos. */
class WebActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.search).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }

        val web = findViewById<WebView>(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()
        web.loadUrl(TmvConfig.REQUESTS_URL)
    }
}
