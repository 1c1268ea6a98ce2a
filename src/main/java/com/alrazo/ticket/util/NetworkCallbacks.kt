package com.alrazo.ticket.util

/**
 * 네트워크 연결 상태 콜백
 */
interface NetworkCallbacks {
    fun onNetworkConnected()

    fun onNetworkDisconnected()
}
