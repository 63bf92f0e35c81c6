/*
 * Builds a screen with a hidden network-status line above a web view. On creation it starts an
 * update-check sequence in the activity's main scope on the IO dispatcher. Helper classes read and
 * write the activity's public fields: the HTTP client, the domain list, the device language, the
 * fetched translations and the launch link.
 */
package com.app.betpro

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import app.main.DomainResolver
import app.main.LanguageFetcher
import app.main.LinkNavigator
import app.main.UpdateCheckRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.Locale

class MainActivity : Activity() {
    companion object {
        private val DOMAINS = listOf("example.com", "example.net")

        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }
    }

    private val scope = MainScope()
    /**
     * These are vars so a caller can replace them before onCreate runs, as the tests do with a
     * client and domain list of their own.
     */
    var httpClient = OkHttpClient()
    var domainResolver = DomainResolver(DOMAINS)
    val language: String = Locale.getDefault().language
    var translations: Map<String, String> = emptyMap()
    var changesText = ""
    var pendingNotificationLink: String? = null
    lateinit var networkStatus: TextView
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkStatus = TextView(this).apply { visibility = View.GONE }
        webView = WebView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(networkStatus)
            addView(webView)
        })
        // This is null when the launch intent has no "link" extra.
        pendingNotificationLink = intent.getStringExtra("link")
        // The translation fetch makes blocking calls, so the sequence starts on IO.
        scope.launch(Dispatchers.IO) { UpdateCheckRunner(scope, this@MainActivity).run() }
    }

    suspend fun fetchLanguage(block: suspend () -> Any?, isRetry: Boolean) {
        LanguageFetcher(this, block, isRetry).run()
    }

    suspend fun openLink(link: String?) {
        LinkNavigator(this, link ?: "https://${domainResolver.currentDomain()}/", language).run()
    }

    fun openPage(lang: String, url: String) {
        // The device language is sent as the Accept-Language header, for example fr on a French
        // device.
        webView.loadUrl(url, mapOf("Accept-Language" to lang))
    }
}
