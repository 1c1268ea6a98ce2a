/*
 * Writes debug, info and error messages to logcat under one fixed tag.
 */
package com.alrazo.ticket.util

import android.util.Log

/**
 * 앱 로그
 */
object AppLog {
    private const val TAG = "AlrazoTicket"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
