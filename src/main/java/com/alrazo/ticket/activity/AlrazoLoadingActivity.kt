/*
 * Runs the launch screen: it starts the loading animation, stores deep-link and push data from the
 * launching intent, checks the device and permissions, then runs a version check before opening
 * the next screen. On the first run, a permission guide dialog leads through TaskRunner's
 * phone-state check to the push-permission step. On later runs, a missing READ_PHONE_STATE grant
 * shows a dialog that points to app settings; otherwise the version check starts at once. Push
 * consent comes from the runtime request (code 2) on API 33 and up, or from an in-app dialog below
 * that. Both routes save the choice, create the notification channel and call startNetwork.
 */
package com.alrazo.ticket.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.security.SecurityPolicy
import app.util.SecurePreferences
import com.alrazo.ticket.FirebaseMessagingServiceManager
import com.alrazo.ticket.NetworkReceiver
import com.alrazo.ticket.android.R
import com.alrazo.ticket.base.BaseActivity
import com.alrazo.ticket.common.AppCommon
import com.alrazo.ticket.databinding.ActivityAlrazoLoadingBinding
import com.alrazo.ticket.dialog.PermissionGuideDialog
import com.alrazo.ticket.dialog.PermissionGuideListener
import com.alrazo.ticket.helper.LoadingHelper
import com.alrazo.ticket.task.TaskRunner
import com.alrazo.ticket.util.AppLog
import com.alrazo.ticket.util.ConnectivityMonitor
import com.alrazo.ticket.util.DialogHelper
import com.alrazo.ticket.util.UrlResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class AlrazoLoadingActivity : BaseActivity<ActivityAlrazoLoadingBinding>(R.layout.activity_alrazo_loading) {

    private val loadingHelper = LoadingHelper()
    private lateinit var launcher: ActivityResultLauncher<Intent>
    /**
     * Handed to connectivityMonitor together with sessionStore in onCreate before the monitor is
     * started.
     */
    private val networkReceiver = NetworkReceiver(this)
    private lateinit var sessionStore: SecurePreferences
    private val connectivityMonitor = ConnectivityMonitor()
    private var deviceSecurityChecker = SecurityPolicy()
    private val dialogHelper = DialogHelper(this)
    private val urlResolver = UrlResolver()
    /**
     * Captured once in onCreate and never refreshed; null counts as not granted everywhere it is
     * read.
     */
    private var phoneStateResult: Int? = null
    /**
     * Kept so onDestroy can cancel the version-check coroutine, which runs in a scope not tied to
     * this activity.
     */
    private var versionCheck: Job? = null
    /**
     * Set only on the first run; requestPushPermission dismisses it, so the guide closes when the
     * push step begins.
     */
    private var permissionHelper: PermissionGuideDialog? = null
    private val taskRunner = TaskRunner()
    private val handler = Handler(Looper.getMainLooper())

    // 인텐트 데이터로 다음 화면을 열고 종료
    private fun launchMain() {
        val intent = urlResolver.resolve(this, getIntent().getData())
        startActivity(intent)
        finish()
    }

    /**
     * POST_NOTIFICATIONS exists only from API 33. It is passed to requestPermissions only behind
     * the TIRAMISU check in requestPushPermission.
     */
    @SuppressLint("InlinedApi")
    private val notificationPermission: String = Manifest.permission.POST_NOTIFICATIONS


    /**
     * The push flag is forwarded before the API check, so devices below Android O still receive it
     * even though channels exist only from O. The flag is read from sessionStore, so callers must
     * save the user's choice first.
     */
    private fun createNotificationChannel() {
        FirebaseMessagingServiceManager.setPushEnabled(sessionStore.isPushEnabled())
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel whose id already exists does not change its importance, lights or
        // vibration, so edits to these values reach only devices where the channel is new.
        val mNotificationChannel = NotificationChannel(
            "CC6BF93B-0E5B-473B-A103-586EC322BF1C",
            "AlrazoTicket",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        mNotificationChannel.description = "AlrazoTicket"
        mNotificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        mNotificationChannel.setShowBadge(true)
        mNotificationChannel.lightColor = Color.GREEN
        // Android reads the pattern as alternating off and on durations in milliseconds: wait 100,
        // vibrate 200, wait 100, vibrate 200.
        mNotificationChannel.vibrationPattern = longArrayOf(
            100,
            200,
            100,
            200
        )
        mNotificationChannel.enableLights(true)
        mNotificationChannel.enableVibration(true)
        mNotificationManager.createNotificationChannel(mNotificationChannel)
    }

    /**
     * Opens this app's page in system settings; NO_HISTORY keeps that page off the back stack. The
     * result returns through launcher to onSettingsResult, so launcher must already be registered,
     * which onCreate does before any dialog can show.
     */
    private fun openAppSettings(dialog: DialogInterface?, which: Int) {
        val uri: Uri = Uri.fromParts("package", this.packageName, null)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        intent.data = uri
        launcher.launch(intent)
    }

    /**
     * exitProcess ends the whole process right after finish, so no later lifecycle work of this
     * activity runs.
     */
    private fun exitApp(dialog: DialogInterface?, which: Int) {
        finish()
        exitProcess(0)
    }

    private fun dismissAndFinish(dialog: DialogInterface?, which: Int) {
        finish()
    }

    /**
     * Called from the guide dialog's confirm whatever the agreed flag is, so declining the guide
     * still enters the phone-state check.
     */
    private fun runLaunchFlow() {
        taskRunner.checkPhoneState(PhonePermissionCallback(this))
    }

    /**
     * A function object given to checkPhoneState. A grant chains checkNextStep and then the push
     * step. A denial shows the same phone dialog that onCreate uses, with settings and exit
     * buttons matching openAppSettings and exitApp.
     */
    private class PhonePermissionCallback(private val activity: AlrazoLoadingActivity) : (Boolean) -> Unit {
        override fun invoke(granted: Boolean) {
            if (granted) {
                activity.taskRunner.checkNextStep { onPhonePermissionGranted() }
            } else {
                activity.dialogHelper.showPhonePermissionDialog(
                    { dialog, which -> openSettingsDialog(dialog, which) },
                    { dialog, which -> exitDialog(dialog, which) }
                )
            }
        }

        private fun onPhonePermissionGranted() {
            activity.requestPushPermission()
        }

        private fun openSettingsDialog(dialog: DialogInterface?, which: Int) {
            val uri = Uri.fromParts("package", activity.packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            intent.data = uri
            activity.launcher.launch(intent)
        }

        private fun exitDialog(dialog: DialogInterface?, which: Int) {
            activity.finish()
            exitProcess(0)
        }
    }

    /**
     * registerForActivityResult must run before the activity reaches STARTED, which is why it is
     * called from onCreate.
     */
    private fun registerSettingsLauncher() {
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSettingsResult(result, this)
        }
    }

    private fun onSettingsResult(result: ActivityResult, activity: AlrazoLoadingActivity) {
        // 0 is the value of Activity.RESULT_CANCELED; only that code leads to the recheck, and any
        // other code is just logged.
        if (result.resultCode == 0) {
            AppLog.info("ok")

            // phoneStateResult still holds the onCreate value, so after a grant made in settings
            // it still reads as denied, and taskRunner checks the live state again. A denial here
            // finishes the activity without the exit dialog.
            val phone = activity.phoneStateResult
            if (phone == null || phone != PackageManager.PERMISSION_GRANTED) {
                activity.taskRunner.checkPhoneState { granted: Boolean ->
                    if (granted) {
                        activity.taskRunner.checkNextStep {
                            activity.requestPushPermission()
                        }
                    } else {
                        activity.finish()
                    }
                }
            } else {
                activity.requestPushPermission()
            }
        } else {
            AppLog.info("no")
        }
    }

    /**
     * On API 33 and up the answer arrives in onRequestPermissionsResult under code 2. Below that,
     * the two dialog buttons lead to the same save, channel and version-check sequence.
     */
    private fun requestPushPermission() {
        permissionHelper?.dismissDialog()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf<String>(notificationPermission), 2)
            return
        }
        dialogHelper.showPushAgreeDialog(
            { dialog, which -> onPushDialogAccept(dialog, which) },
            { dialog, which -> onPushDialogDecline(dialog, which) }
        )
    }

    /**
     * setPushEnabled must come before createNotificationChannel, which reads the stored flag and
     * forwards it.
     */
    private fun onPushDialogAccept(dialog: DialogInterface?, which: Int) {
        sessionStore.setPushEnabled(true)
        createNotificationChannel()
        startNetwork()
    }

    private fun onPushDialogDecline(dialog: DialogInterface?, which: Int) {
        sessionStore.setPushEnabled(false)
        createNotificationChannel()
        startNetwork()
    }

    /**
     * The try surrounds only the launch call, which returns at once. Exceptions thrown later
     * inside the coroutine do not reach this catch. Result 1 and the first button of 4 open the
     * store and finish; 2 and 3 show dialogs that finish; any other value, or the second button of
     * 4, goes to launchMain.
     */
    private fun startNetwork() {
        val resolvedVersion: String =
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
        try {
            versionCheck = CoroutineScope(Dispatchers.Main).launch {
                // 버전 확인 결과에 따라 안내 다이얼로그를 띄우거나 다음 화면으로 이동
                when (urlResolver.checkVersion(this@AlrazoLoadingActivity, resolvedVersion)) {
                    1 -> dialogHelper.showForceUpdateDialog { dialog, which ->
                        urlResolver.openStore(this@AlrazoLoadingActivity, packageName)
                        finish()
                    }
                    2 -> dialogHelper.showNetworkErrorDialog { dialog, which -> finish() }
                    3 -> dialogHelper.showNoticeDialog { dialog, which -> finish() }
                    4 -> dialogHelper.showUpdateDialog(
                        { dialog, which ->
                            urlResolver.openStore(this@AlrazoLoadingActivity, packageName)
                            finish()
                        },
                        { dialog, which -> launchMain() }
                    )
                    else -> launchMain()
                }
            }
        } catch (ex: Exception) {
            AppLog.error(ex.toString())
        }
    }

    override fun onNetworkConnected() {
        AppLog.info("Network Connected")
    }

    /**
     * The error dialog's button finishes this screen, so losing the network during loading ends
     * the launch flow.
     */
    override fun onNetworkDisconnected() {
        AppLog.info("Network Disconnected")
        dialogHelper.showNetworkErrorDialog { dialog, which -> dismissAndFinish(dialog, which) }
    }

    override fun onDestroy() {
        // 닫힌 화면에서는 버전 확인 결과로 다이얼로그를 띄우거나 다음 화면을 열지 않는다
        versionCheck?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The icon's background must be an AnimationDrawable, or the cast throws before anything
        // else in onCreate runs.
        val loadingIcon = findViewById<View>(R.id.mainLoadingIcon)
        val loadingAnimation = loadingIcon.getBackground() as AnimationDrawable
        loadingAnimation.start()

        // sessionStore is created before the monitor registration and intent parsing, which both
        // take it.
        sessionStore = SecurePreferences(this)
        connectivityMonitor.register(this, networkReceiver, sessionStore)
        connectivityMonitor.start()

        registerSettingsLauncher()
        // Deep-link and push data from the launching intent go into sessionStore, so
        // sessionStore must be created first.
        urlResolver.parseDeepLink(intent, sessionStore)
        urlResolver.parsePushData(intent, sessionStore)
        AppCommon.init(this)
        urlResolver.setupLoadingWindow(window)

        phoneStateResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)

        // A device flagged here finishes before any dialog, permission request or network call.
        if (deviceSecurityChecker.isCompromised(this)) {
            finish()
            return
        }

        if (sessionStore.isFirstExecuted()) {
            // The flag is marked before the guide is shown, so the guide appears once even if the
            // process dies midway through the flow.
            sessionStore.markFirstExecuted()
            permissionHelper = PermissionGuideDialog(this, object : PermissionGuideListener {
                override fun onConfirm(agreed: Boolean) {
                    runLaunchFlow()
                }
            })
            permissionHelper!!.showDialog()
        } else {
            val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()

            // The stored push flag is only ever turned off here, when the system has notifications
            // disabled; it is never turned back on at this point.
            if (sessionStore.isPushEnabled()) {
                if (!notificationsEnabled) {
                    sessionStore.setPushEnabled(false)
                }
            }

            // On this path the guide dialog and the push step are skipped; push consent is asked
            // only through the settings round-trip.
            if (phoneStateResult == null || phoneStateResult != PackageManager.PERMISSION_GRANTED) {
                dialogHelper.showPhonePermissionDialog(
                    { dialog, which -> openAppSettings(dialog, which) },
                    { dialog, which -> exitApp(dialog, which) }
                )
            } else {
                startNetwork()
            }
        }
    }

    /**
     * For code 1, an empty grantResults (a cancelled request) or a denial ends the process, so
     * requestPushPermission runs only on a grant. For code 2, a denied notification permission
     * stores false, yet the channel is still created and the version check still runs. Any other
     * code goes straight to startNetwork.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppLog.info("REQUEST_PHONE_PERMISSION NO")
                finish()
                exitProcess(0)
            }
            requestPushPermission()
        } else if (requestCode == 2) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sessionStore.setPushEnabled(true)
            } else {
                sessionStore.setPushEnabled(false)
            }
            createNotificationChannel()
            startNetwork()
        } else {
            startNetwork()
        }
    }
}
