package com.alrazo.ticket.web

import android.webkit.WebChromeClient

/**
 * 웹뷰 크롬 클라이언트 (기본 동작)
 */
class BrowserChromeClient : WebChromeClient()
