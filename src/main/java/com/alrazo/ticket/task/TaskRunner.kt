/*
 * Runs loading-step work: a permission check runs off the main thread and hands its result back on
 * it, and later steps are queued onto the main looper.
 */
package com.alrazo.ticket.task

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.alrazo.ticket.common.AppCommon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 로딩 단계 실행기: 확인은 백그라운드에서, 결과와 다음 단계는 메인 스레드에서.
 */
class TaskRunner {
    private val handler = Handler(Looper.getMainLooper())

    // READ_PHONE_STATE 권한 허용 여부를 메인 스레드로 돌려준다
    fun checkPhoneState(callback: (Boolean) -> Unit) {
        // AppCommon.init must have run first, since the check reads AppCommon.context.
        CoroutineScope(Dispatchers.Main).launch {
            val granted = withContext(Dispatchers.IO) {
                ContextCompat.checkSelfPermission(AppCommon.context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
            }
            callback(granted)
        }
    }

    fun checkNextStep(step: () -> Unit) {
        // The step runs after work already queued on the main thread, even when this is called
        // from that thread.
        handler.post(step)
    }
}
