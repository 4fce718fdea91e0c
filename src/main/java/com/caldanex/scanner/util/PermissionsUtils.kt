/*
 * Wraps Android runtime permission requests behind one PermissionsListener per instance.
 * requestPermissions stores the listener and asks the system only for the permissions not yet
 * granted; if none are missing, it reports onGranted at once. The activity must forward its own
 * onRequestPermissionsResult here so the answer reaches the listener. Static helpers check grant
 * state without making a request and show a dialog that leads to the app's settings page.
 */
package com.caldanex.scanner.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caldanex.scanner.R
import java.util.Arrays

/**
 * 描    述：权限请求
 */
class PermissionsUtils {
    /**
     * Only one listener is kept per instance. A second requestPermissions before the answer
     * arrives replaces the first, and after clearListener a late answer is dropped.
     */
    private var listener: PermissionsListener? = null

    /**
     * 清除监听
     */
    fun clearListener() {
        listener = null
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes belong to other callers and are ignored.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            val deniedPermissions: MutableList<String> = ArrayList()
            // Starts true and turns false as soon as any denied permission still allows a
            // rationale, so it stays true only when no denied permission shows one. For example,
            // CAMERA denied with "don't ask again" plus STORAGE denied plainly gives false.
            var neverAskAgain = true
            for (i in grantResults.indices) {
                val grantResult = grantResults[i]
                val permission = permissions[i]
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permission)
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        neverAskAgain = false
                    }
                }
            }
            // An empty grantResults, which Android delivers when the request is interrupted, also
            // lands here and reports onGranted.
            if (deniedPermissions.isEmpty()) {
                try {
                    if (listener != null) {
                        listener!!.onGranted()
                    }
                } catch (e: RuntimeException) {
                    // If onGranted throws a RuntimeException, the request is reported as denied
                    // instead, with every requested permission and neverAskAgain true.
                    e.printStackTrace()
                    if (listener != null) {
                        listener!!.onDenied(Arrays.asList(*permissions), true)
                    }
                }
            } else {
                if (listener != null) {
                    try {
                        // Exceptions thrown by onDenied are printed and not rethrown.
                        listener!!.onDenied(deniedPermissions, neverAskAgain)
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 申请权限
     *
     * @param activity          Activity
     * @param permissions       申请的权限
     * @param permissionListener 回调监听
     */
    fun requestPermissions(activity: Activity?, permissions: Array<String>, permissionListener: PermissionsListener?) {
        // Stored first so that onRequestPermissionsResult can reach the listener after the system
        // dialog closes.
        this.listener = permissionListener
        val deniedPermissions: MutableList<String> = ArrayList()
        for (permission in permissions) {
            val granted = ContextCompat.checkSelfPermission(activity!!, permission)
            if (granted == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission)
            }
        }
        // Below API 23, or when nothing is denied, onGranted is called at once and no result
        // callback follows.
        if (!deniedPermissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(
                activity!!,
                deniedPermissions.toTypedArray<String>(),
                REQUEST_PERMISSIONS_CODE
            )
        } else {
            if (permissionListener != null) {
                try {
                    permissionListener.onGranted()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * 授权标识
         */
        private const val REQUEST_PERMISSIONS_CODE = 1;

        /**
         * 返回所有的权限是否允许
         */
        fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            // True only when none of the permissions is denied; an empty vararg gives true.
            val deniedPermissions: MutableList<String?> = ArrayList()
            for (permission in permissions) {
                val granted = ContextCompat.checkSelfPermission(context!!, permission)
                if (granted == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permission)
                }
            }
            return deniedPermissions.isEmpty()
        }

        /**
         * 返回权限列表中被拒绝的权限
         *
         * @param permissions 被询问的权限
         * @return 被拒绝的权限
         */
        fun getDeniedPermissions(context: Context?, vararg permissions: String): ArrayList<String> {
            // Keeps the order of the arguments; a null context throws at the !!.
            val deniedPermissions = ArrayList<String>()
            for (permission in permissions) {
                val granted = ContextCompat.checkSelfPermission(context!!, permission)
                if (granted == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permission)
                }
            }
            return deniedPermissions
        }

        /**
         * 显示提示去设置界面,设置权限
         */
        fun showAppSettingsDialog(context: Context, message: String?) {
            var message = message
            // A null or empty message is replaced by a default message built from the app_name
            // string.
            if (TextUtils.isEmpty(message)) {
                message = "\"" + context.resources.getString(R.string.app_name) + "\"缺少必要权限,请手动开启"
            }
            // The context must be able to host an AppCompat AlertDialog, such as an activity with
            // an AppCompat theme.
            AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton("取消",
                    object : DialogInterface.OnClickListener {
                        // Does nothing beyond the dialog's own dismissal.
                        public override fun onClick(dialog: DialogInterface, which: Int) {}
                    }).setPositiveButton("去设置",
                    object : DialogInterface.OnClickListener {
                        public override fun onClick(dialog: DialogInterface, which: Int) {
                            val intent =
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            // The package URI opens this app's own details page, where the user
                            // can switch permissions on.
                            intent.data = Uri.parse("package:" + context.packageName)
                            context.startActivity(intent)
                        }
                    })
                .show()
        }
    }
}
