/*
 * Holds the application context and gives the server base URL; init must run before context or
 * baseUrl is read.
 */
package com.alrazo.ticket.common

import android.annotation.SuppressLint
import android.content.Context
import app.util.ServerConfig

/**
 * 앱 공통 정보: 앱 컨텍스트와 서버 주소.
 */
@SuppressLint("StaticFieldLeak")
object AppCommon {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
        ServerConfig.initEndpoints(context)
    }

    fun baseUrl(): String = ServerConfig.baseUrl
}
