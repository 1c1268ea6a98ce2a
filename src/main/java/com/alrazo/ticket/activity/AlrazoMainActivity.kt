/*
 * Shows the site in a WebView. onCreate creates sessionStore, sets up cookie syncing unless
 * urlResolver skips it, prepares the window, and then calls loadStartUrl. loadStartUrl configures
 * the WebView and loads AppCommon.baseUrl() followed by either the linkExtraKey path or a start
 * path built from sessionStore. sessionStore has to exist before that call, because both JsBridge
 * and buildStartPath take it. The network callbacks only log or do nothing.
 */
package com.alrazo.ticket.activity

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieSyncManager
import app.util.SecurePreferences
import androidx.core.view.ViewCompat
import com.alrazo.ticket.android.R
import com.alrazo.ticket.base.BaseActivity
import com.alrazo.ticket.common.AppCommon
import com.alrazo.ticket.databinding.ActivityAlrazoMainBinding
import com.alrazo.ticket.util.AppLog
import com.alrazo.ticket.util.DialogHelper
import com.alrazo.ticket.util.NetworkCallbacks
import com.alrazo.ticket.util.UrlResolver
import com.alrazo.ticket.web.BrowserChromeClient
import com.alrazo.ticket.web.BrowserWebViewClient
import com.alrazo.ticket.web.JsBridge

class AlrazoMainActivity : BaseActivity<ActivityAlrazoMainBinding>(R.layout.activity_alrazo_main), NetworkCallbacks {

    private val dialogHelper = DialogHelper(this)
    private lateinit var sessionStore: SecurePreferences
    private val urlResolver = UrlResolver()

    private fun setupWebView() {
        // The WebView's bottom margin follows the system bottom inset, and its top margin is zero.
        // The insets are consumed so that child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(binding.container) { v, windowInsets ->
            val layoutParams = binding.webView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = windowInsets.systemWindowInsetBottom
            binding.webView.layoutParams = layoutParams
            windowInsets.consumeSystemWindowInsets()
        }

        // This instance only applies settings through configure; a separate BrowserWebViewClient
        // instance becomes the actual client below.
        val webViewSettingsConfigurator = BrowserWebViewClient()
        webViewSettingsConfigurator.configure(binding.webView, binding.webView.settings)

        // Cache and history are cleared before each setup, so every launch fetches pages anew and
        // back navigation starts empty.
        binding.webView.clearCache(true)
        binding.webView.clearHistory()
        binding.webView.webViewClient = BrowserWebViewClient()
        binding.webView.webChromeClient = BrowserChromeClient()
        // Page scripts reach JsBridge as window.AlrazoTicket, so renaming it breaks them.
        binding.webView.addJavascriptInterface(JsBridge(this, binding.webView, sessionStore), "AlrazoTicket")
    }

    private fun loadStartUrl() {
        setupWebView()
        // With the linkExtraKey extra, its path is opened on the site instead of the start URL.
        val link = getIntent().getStringExtra(linkExtraKey)
        if (link == null) {
            val path = urlResolver.buildStartPath(sessionStore)
            AppLog.debug(path)
            AppLog.debug(AppCommon.baseUrl() + path)
            binding.webView.loadUrl(AppCommon.baseUrl() + path)
        } else {
            binding.webView.loadUrl(AppCommon.baseUrl() + link)
        }
    }

    override fun onNetworkConnected() {
        try {
            AppLog.info("ok")
        } catch (ex: Exception) {
            AppLog.error(ex.toString())
        }

    }

    override fun onNetworkDisconnected() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.lifecycleOwner = this

        // Created before loadStartUrl, whose WebView setup and start-path building both read it.
        sessionStore = SecurePreferences(this)
        if (!urlResolver.skipCookieSync()) {
            CookieSyncManager.createInstance(this)
        }

        com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this)
        urlResolver.setupMainWindow(window)
        loadStartUrl()
    }
}
