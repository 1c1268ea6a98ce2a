/*
 * Gathers what the loading flow needs before it moves on: it builds the next-screen intent, checks
 * the app version against the server, opens the store, reads launch extras and sets window flags.
 * Several methods delegate to LoadingActivity, MainActivity or AppUtils.
 */
package com.alrazo.ticket.util

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import app.security.SecurityPolicy
import app.util.AppUtils
import app.util.SecurePreferences
import app.util.ServerConfig
import com.alrazo.ticket.LoadingActivity
import com.alrazo.ticket.MainActivity
import com.alrazo.ticket.activity.AlrazoMainActivity
import com.alrazo.ticket.common.AppCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/**
 * 링크와 버전 확인, 창 설정 등 화면 이동에 필요한 처리.
 */
class UrlResolver {

    // LoadingActivity 와 같은 규칙으로 다음 화면 인텐트를 만든다
    fun resolve(context: Context, uri: Uri?): Intent =
        LoadingActivity.buildMainIntent(context, AlrazoMainActivity::class.java, uri)

    /**
     * 버전 확인 결과: 0 진행, 1 강제 업데이트, 2 서버 오류, 3 해시 불일치, 4 선택 업데이트
     */
    suspend fun checkVersion(context: Context, appVersion: String): Int = withContext(Dispatchers.IO) {
        try {
            val prefs = SecurePreferences(context)
            // The signature hash is Base64, as SharedPartsTest checks, and can contain '+', '/'
            // and '='; encoding turns these into percent escapes before the request is made.
            val hash = URLEncoder.encode(SecurityPolicy().getSignatureHash(context), "UTF-8")
            val response = LoadingActivity.versionApi()
                .fetchAppVersions(appVersion, "Android", hash, "default")
                .execute()
            val data = response.body()
            // The order of checks matters. A hash mismatch returns 3 even when the version is
            // current, and the forced-update flag is only read when the version comparison is
            // negative.
            when {
                !response.isSuccessful || data == null -> 2
                data.hashMatching != "true" -> 3
                AppUtils.compareVersions(appVersion, data.appVersion) >= 0 -> 0
                data.appUpdate == "true" -> 1
                // Example: stored "appUpdate" is empty and the server lists a version that
                // compares ahead of appVersion, with no forced flag. The first call saves that
                // version and returns 4. Later calls that get the same answer return 0, so the
                // optional prompt appears once for each server version.
                prefs.getString("appUpdate", "") == data.appVersion -> 0
                else -> {
                    prefs.putString("appUpdate", data.appVersion)
                    4
                }
            }
        } catch (ex: Exception) {
            AppLog.error(ex.toString())
            2
        }
    }

    fun openStore(context: Context, packageName: String) {
        AppUtils.openStore(context, packageName)
    }

    // 링크 자체는 launchMain 에서 resolve 로 다시 읽으므로 저장하지 않는다
    fun parseDeepLink(intent: Intent, store: SecurePreferences) {
        AppLog.debug("deep link: " + intent.data)
    }

    // 푸시/외부 실행 시 넘어온 언어와 국가 설정을 저장
    fun parsePushData(intent: Intent, store: SecurePreferences) {
        LoadingActivity.storeLocale(intent, store)
    }

    @Suppress("DEPRECATION")
    fun setupLoadingWindow(window: Window) {
        // Hides the navigation bar in immersive mode and lays the content out behind both system
        // bars.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.statusBarColor = Color.TRANSPARENT
    }

    @Suppress("DEPRECATION")
    fun setupMainWindow(window: Window) {
        // Unlike the loading window, the navigation bar stays visible; only the status bar area is
        // drawn under.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    // MainActivity 의 시작 URL 과 같은 경로와 쿼리
    fun buildStartPath(store: SecurePreferences): String =
        ServerConfig.deviceInfoUrl.substring(ServerConfig.baseUrl.length) +
            MainActivity.buildDeviceQuery(AppCommon.context, store)

    // 쿠키 동기화는 LOLLIPOP 미만에서만 필요
    fun skipCookieSync(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
