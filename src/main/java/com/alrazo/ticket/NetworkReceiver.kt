/*
 * Turns each connectivity broadcast into one callback: onNetworkConnected when AppUtils reports a
 * connection, otherwise onNetworkDisconnected.
 */
package com.alrazo.ticket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AppUtils
import com.alrazo.ticket.util.NetworkCallbacks

/**
 * 네트워크 상태 변경 방송을 받아 연결/끊김을 콜백으로 알린다.
 */
class NetworkReceiver(private val callbacks: NetworkCallbacks) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A network that is still connecting counts as disconnected, as SharedPartsTest checks.
        if (AppUtils.isNetworkConnected(context)) {
            callbacks.onNetworkConnected()
        } else {
            callbacks.onNetworkDisconnected()
        }
    }
}
