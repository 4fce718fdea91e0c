/*
 * Runs the launch screen: it records first-launch and install-time values, starts background
 * fetches of the account list and app config, and rechecks the four runtime permissions plus a
 * stored privacy-consent flag on every resume. When both pass, it calls App.initSdk, logs in or
 * refreshes, clears the temp directories and opens MainActivity. Otherwise it shows a permission
 * dialog whose buttons lead to the system request or to a privacy dialog. The fetches are not
 * awaited, so MainActivity can open before they finish.
 */
package com.caldanex.scanner.ui.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.caldanex.scanner.R
import com.caldanex.scanner.app.App
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.AppConfigUtil
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.config.LocalValue
import com.caldanex.scanner.config.UserUtil
import com.caldanex.scanner.datareport.DataReportUtil
import com.caldanex.scanner.entity.AccountEntity
import com.caldanex.scanner.entity.ScannerIdEntity
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.http.HttpSubscriber
import com.caldanex.scanner.ui.dialog.PermissionRequestDialog
import com.caldanex.scanner.ui.dialog.UserPrivacyDialog
import com.caldanex.scanner.util.FileUtil
import com.caldanex.scanner.util.JsonUtil
import com.caldanex.scanner.util.PermissionsListener
import com.caldanex.scanner.util.PermissionsUtils
import com.caldanex.scanner.util.RxUtils
import com.caldanex.scanner.util.SpUtil
import com.caldanex.scanner.util.Util
import com.caldanex.scanner.util.showDialog
import io.reactivex.disposables.Disposable
import java.io.File
import okhttp3.ResponseBody

class WelcomeActivity : BaseActivity() {

    /**
     * Set true only on the two granted paths, checkPermissions and onGranted; startMainIfReady
     * does nothing until it is true.
     */
    private var permissionFlag = false
    /**
     * True between onPause and onResume. If the grant callback arrives while the system prompt
     * still covers the screen, startMainIfReady returns early, and the next onResume reaches it
     * again through checkPermissions.
     */
    private var paused = false

    /**
     * Non-null while a permission dialog is pending; checkPermissions builds a new one only when
     * this is null, so repeated resumes don't stack dialogs.
     */
    private var permissionRequestDialog: PermissionRequestDialog? = null

    override fun getLayoutId(savedInstanceState: Bundle?): Int {
        return R.layout.activity_welcome
    }

    override fun finish() {
        super.finish()
        // Zero for both animations removes the exit transition.
        overridePendingTransition(0, 0)
    }

    /**
     * With no super call, the only ways out are the exit and disagree buttons, which call finish.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }

    /**
     * 清空临时文件夹
     */
    private fun clearTempDirs() {
        // Runs on both paths that reach MainActivity: directly from checkPermissions, and through
        // createAppDirs after a fresh grant.
        listOf(
            Constant.instance.imagesDir,
            Constant.instance.pdfDir,
            Constant.instance.apkDir,
            Constant.instance.excelDir,
            Constant.instance.wordDir,
            Constant.instance.txtDir
        ).forEach {
            FileUtil.deleteDirectory(it)
        }
    }

    /**
     * 创建应用目录
     */
    private fun createAppDirs() {
        // Called only from onGranted, so the directories are made once storage access has just
        // been granted.
        listOf(
            File(Constant.instance.imagesDir),
            File(Constant.instance.pdfDir),
            File(Constant.instance.apkDir),
            File(Constant.instance.excelDir),
            File(Constant.instance.wordDir),
            File(Constant.instance.txtDir)
        ).forEach {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        // Clearing after creation matches what checkPermissions does on the already-granted path.
        clearTempDirs()
    }

    override fun initViews(savedInstanceState: Bundle?) {
        // When the system brought an existing task forward for this launch, the activity closes at
        // once and skips loading and permission checks.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish()
            return
        }

        // Read before it is overwritten: the default true applies only while the key is absent, so
        // every later launch sees false.
        LocalValue.instance.firstStart = SpUtil.getBooleanOrDefault("firstStart", true)
        SpUtil.putBoolean("firstStart", false)

        //加载账号列表
        loadAccountList()
        //加载应用配置
        loadAppConfig()
        // Written only while still 0, so the first launch's value is kept. It is stored as seconds
        // so it fits an Int: 1,700,000,000,000 ms becomes 1,700,000,000, below 2,147,483,647.
        if (SpUtil.getIntOrDefault("firstInstallTime", 0) == 0) {
            SpUtil.putInt("firstInstallTime", (System.currentTimeMillis() / 1000).toInt())
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // Running on every resume means returning from the system prompt or from app settings
        // re-evaluates the permissions.
        checkPermissions()
    }

    private fun startMainIfReady() {
        if (paused) {
            return
        }

        if (!permissionFlag) {
            return
        }

        // Finishing right after the start keeps this screen out of the back stack.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * 加载账号列表
     */
    private fun loadAccountList() {
        HttpManager.getOrCreateInstance()!!.getAccountList(Constant.instance.accountConfigPath, System.currentTimeMillis())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<AccountEntity>() {
                override fun onSubscribe(disposable: Disposable) {
                    addDisposable(disposable)
                }

                override fun onNext(t: AccountEntity) {
                    // A null or empty list leaves any previously stored account list untouched.
                    if (t.data.isNullOrEmpty()) {
                        return
                    }
                    val list: List<ScannerIdEntity> = t.data!!

                    val json = JsonUtil.toJson(list)
                    SpUtil.putString("baidu_account_list", json)
                }
            })
    }

    /**
     * 加载应用配置
     */
    private fun loadAppConfig() {
        HttpManager.getOrCreateInstance()!!.getAppConfig(Constant.instance.appConfigPath, System.currentTimeMillis())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : HttpSubscriber<ResponseBody>() {
                override fun onSubscribe(disposable: Disposable) {
                    addDisposable(disposable)
                }

                override fun onNext(t: ResponseBody) {
                    // The whole body is read as text and saved unparsed; AppConfigUtil decides
                    // what to do with it.
                    val content = t.string()
                    AppConfigUtil.instance.saveConfig(content)
                }
            })

    }

    /**
     * The same four permissions are both checked and requested, and the permission dialog lists
     * only the denied ones.
     */
    private fun getPermissionList(): ArrayList<String> {
        return arrayListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
        )
    }

    private fun requestAppPermissions() {
        val permissions = getPermissionList().toTypedArray()
        requestPermissions(permissions, object : PermissionsListener {
            override fun onGranted() {
                // Cleared so a later checkPermissions may show a dialog again.
                permissionRequestDialog = null
                permissionFlag = true
                createAppDirs()
                App.initSdk()
                UserUtil.instance.loginOrRefresh()
                startMainIfReady()
            }

            override fun onDenied(deniedList: List<String?>?, neverAskAgain: Boolean) {
                // A plain denial clears the dialog reference and reruns checkPermissions, so the
                // explanation dialog reappears with whatever is still denied until the user grants
                // or blocks for good.
                if (!neverAskAgain) {
                    permissionRequestDialog = null
                    checkPermissions()
                } else {
                    // For a permanent denial, a non-cancelable alert offers only app settings or
                    // exit; coming back from settings resumes the activity and reruns
                    // checkPermissions.
                    AlertDialog.Builder(this@WelcomeActivity).setTitle("温馨提示")
                        .setMessage("权限已被禁止，为了能正常使用${getString(R.string.app_name)},请手动开启所需权限")
                        .setPositiveButton("开启",
                            DialogInterface.OnClickListener { dialog, _ ->
                                permissionRequestDialog = null

                                // The reference was cleared first so the permission dialog can
                                // appear again on return if access is still missing.
                                Util.openAppSettings(this@WelcomeActivity)
                                dialog?.dismiss()
                            })
                        .setNegativeButton("退出",
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog?.dismiss()
                                finish()
                            })
                        .setCancelable(false)
                        .show()
                }
            }
        })
    }

    private fun checkPermissions() {
        val permissions = getPermissionList().toTypedArray()
        val deniedPermissionList = PermissionsUtils.getDeniedPermissions(this, *permissions)
        // Granted permissions alone don't skip the dialog; the user must also have accepted once,
        // which stores userPrivacyFlag. If only the flag is missing, the dialog opens with an
        // empty list.
        if (deniedPermissionList.isEmpty() && SpUtil.getBoolean("userPrivacyFlag")) {
            permissionFlag = true
            App.initSdk()
            UserUtil.instance.loginOrRefresh()
            clearTempDirs()
            startMainIfReady()
        } else {
            if (permissionRequestDialog == null) {
                DataReportUtil.reportEventFull("app_startup_permission_dialog", "app_welcome_page")

                val dialog = PermissionRequestDialog.Builder()
                    .setPermissionList(deniedPermissionList)
                    .setOpenListener(View.OnClickListener {
                        // The flag is stored before the request so the onResume after the system
                        // prompt already passes the privacy check.
                        SpUtil.putBoolean("userPrivacyFlag", true)
                        requestAppPermissions()

                        DataReportUtil.reportEventFull(
                            "app_startup_permission_dialog_click",
                            "app_welcome_page"
                        )
                    })
                    .setCloseListener(View.OnClickListener {
                        DataReportUtil.reportEventFull(
                            "app_startup_permission_dialog_cancel_click",
                            "app_welcome_page"
                        )

                        // Closing the permission dialog opens the privacy dialog: agreeing does
                        // the same as the open button, and disagreeing closes the app.
                        val userPrivacyDialog = UserPrivacyDialog.Builder()
                            .setAgreeListener(View.OnClickListener {
                                SpUtil.putBoolean("userPrivacyFlag", true)
                                requestAppPermissions()

                                DataReportUtil.reportEventFull(
                                    "app_startup_permission_config_dialog_click",
                                    "app_welcome_page"
                                )
                            })
                            .setDisagreeListener(View.OnClickListener {
                                DataReportUtil.reportEventFull(
                                    "app_startup_permission_config_dialog_cancel_click",
                                    "app_welcome_page"
                                )
                                finish()
                            })
                            .build()
                        userPrivacyDialog.show(supportFragmentManager, "UserPrivacyDialog")
                    })
                    .build()
                // Kept until a permission callback clears it, which blocks further dialogs from
                // checkPermissions.
                this.permissionRequestDialog = dialog
                showDialog(dialog)
            }
        }
    }
}
