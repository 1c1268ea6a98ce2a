package com.alrazo.ticket.dialog

/**
 * 권한 안내 다이얼로그 확인 콜백
 */
interface PermissionGuideListener {
    fun onConfirm(agreed: Boolean)
}
