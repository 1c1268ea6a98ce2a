/*
 * Keeps the context and receiver given to register, and on start registers that receiver for
 * connectivity-change broadcasts.
 */
package com.alrazo.ticket.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import app.util.SecurePreferences

/**
 * 네트워크 상태 변경 방송을 받는 리시버를 등록한다.
 */
class ConnectivityMonitor {
    private var context: Context? = null
    private var receiver: BroadcastReceiver? = null

    fun register(context: Context, receiver: BroadcastReceiver, store: SecurePreferences) {
        this.context = context
        this.receiver = receiver
    }

    @Suppress("DEPRECATION")
    fun start() {
        // Call register first; with no context stored this throws. Each call to start registers
        // the receiver again.
        context!!.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
