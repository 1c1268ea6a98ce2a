/*
 * Builds the loading screen's message dialogs. Each public method hands a message, a positive
 * button and its listener, and sometimes a negative button, to one private builder. That builder
 * titles the dialog with the app name and makes it non-cancelable, so the user has to press a
 * button.
 */
package com.alrazo.ticket.util

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.alrazo.ticket.android.R

/**
 * 로딩 화면의 안내 다이얼로그 (Java 화면과 같은 문구).
 */
class DialogHelper(private val activity: Activity) {

    private fun show(
        message: Int,
        positive: Int,
        onPositive: DialogInterface.OnClickListener,
        negative: Int? = null,
        onNegative: DialogInterface.OnClickListener? = null
    ) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(positive, onPositive)
        // Only the phone-permission, push-consent and optional-update dialogs pass a negative
        // label.
        if (negative != null) {
            builder.setNegativeButton(negative, onNegative)
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        // Nothing is shown while the activity is finishing, and the listeners then never run.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    fun showPhonePermissionDialog(onSettings: DialogInterface.OnClickListener, onExit: DialogInterface.OnClickListener) =
        show(R.string.read_phone_state_not_permitted, R.string.go_to_setting, onSettings, R.string.cancel, onExit)

    fun showPushAgreeDialog(onAccept: DialogInterface.OnClickListener, onDecline: DialogInterface.OnClickListener) =
        show(R.string.push_notification_usage_description, R.string.permit, onAccept, R.string.denial, onDecline)

    /**
     * Uses the same message as showUpdateDialog but has no close button, so OK is the only way
     * out.
     */
    fun showForceUpdateDialog(onOk: DialogInterface.OnClickListener) =
        show(R.string.new_version, R.string.ok, onOk)

    fun showNetworkErrorDialog(onOk: DialogInterface.OnClickListener) =
        show(R.string.network_not_connected, R.string.ok, onOk)

    fun showNoticeDialog(onOk: DialogInterface.OnClickListener) =
        show(R.string.app_not_verified, R.string.ok, onOk)

    fun showUpdateDialog(onOk: DialogInterface.OnClickListener, onClose: DialogInterface.OnClickListener) =
        show(R.string.new_version, R.string.ok, onOk, R.string.close, onClose)
}
