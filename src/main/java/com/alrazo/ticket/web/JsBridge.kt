/*
 * Bridge the web page calls as window.AlrazoTicket. It stores and reads values through
 * SecurePreferences. It answers each read by calling a page function whose name the caller
 * supplies, with the value as one quoted string argument. Navigation and closing act on the
 * activity.
 */
package com.alrazo.ticket.web

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.util.SecurePreferences
import com.alrazo.ticket.common.AppCommon

/**
 * 웹 페이지에서 window.AlrazoTicket 으로 부르는 인터페이스 (이 화면에서 할 수 있는 것만).
 */
class JsBridge(private val activity: Activity, private val webView: WebView, private val store: SecurePreferences) {

    private fun callJsFunction(functionName: String, value: String?) {
        val script = "javascript:" + functionName + "('" + com.alrazo.ticket.JsBridge.escapeJsString(value) + "');"
        // JavaScript interface methods are called on a WebView background thread, so the script is
        // posted to the view's thread before it is evaluated.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    @JavascriptInterface
    fun setValue(key: String, value: String) = store.putString(key, value)

    @JavascriptInterface
    fun getValue(key: String, callback: String) = callJsFunction(callback, store.getString(key, ""))

    @JavascriptInterface
    fun setUserId(userId: String) = store.setUserId(userId)

    @JavascriptInterface
    fun getUserId(callback: String) = callJsFunction(callback, store.userId)

    @JavascriptInterface
    fun setAutoLogin(autoLogin: Boolean) = store.setAutoLogin(autoLogin)

    @JavascriptInterface
    fun getAutoLogin(callback: String) = callJsFunction(callback, store.autoLogin)

    @JavascriptInterface
    fun getDeviceInfo(callback: String) = callJsFunction(callback, store.deviceInfoJson)

    @JavascriptInterface
    fun goBack() {
        // With no back history, going back closes the activity instead.
        webView.post { if (webView.canGoBack()) webView.goBack() else activity.finish() }
    }

    @JavascriptInterface
    fun historyClear() {
        webView.post { webView.clearHistory() }
    }

    @JavascriptInterface
    fun openPopup(url: String) {
        webView.post { webView.loadUrl(if (url.contains("www") || url.contains("http")) url else AppCommon.baseUrl() + url) }
    }

    @JavascriptInterface
    fun closePopup() {
        activity.finish()
    }
}
