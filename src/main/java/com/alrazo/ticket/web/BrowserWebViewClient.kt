package com.alrazo.ticket.web

import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.alrazo.ticket.MainActivity

/**
 * 웹뷰 클라이언트. configure 는 MainActivity 와 같은 웹뷰 설정을 적용한다.
 */
class BrowserWebViewClient : WebViewClient() {
    fun configure(webView: WebView, settings: WebSettings) {
        MainActivity.configureWebView(webView, settings)
    }
}
