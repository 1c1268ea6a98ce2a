package com.alrazo.ticket.dialog

import androidx.appcompat.app.AppCompatActivity
import com.alrazo.ticket.PermissionDialog

/**
 * 최초 실행 시 권한 안내 다이얼로그 (permission_dialog). 버튼을 누르면 확인을 알린다.
 */
class PermissionGuideDialog(
    private val activity: AppCompatActivity,
    private val listener: PermissionGuideListener
) {
    private var dialog: PermissionDialog? = null

    fun showDialog() {
        dialog = PermissionDialog(activity) { listener.onConfirm(true) }
        dialog!!.show()
    }

    fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }
}
