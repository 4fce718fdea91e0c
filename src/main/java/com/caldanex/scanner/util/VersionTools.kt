/*
 * Checks a remote update config and drives the in-app update. checkVersion fetches and parses the
 * JSON. showUpdateDialog presents the description; after the storage permission is granted, its
 * start button launches downloadApk on the IO dispatcher in the activity's lifecycleScope.
 * downloadApk streams the APK into Constant.apkDir while pushing percentages to the progress view,
 * and installs it only when hasSameSigner matches it to the installed app. Otherwise the file is
 * deleted. forceStatus runs from the config through the dialog and the download, keeping a forced
 * dialog uncancelable and open afterwards.
 */
package com.caldanex.scanner.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.caldanex.scanner.R
import com.caldanex.scanner.app.BaseActivity
import com.caldanex.scanner.config.Constant
import com.caldanex.scanner.http.HttpManager
import com.caldanex.scanner.view.CircleProgressView
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject

object VersionTools {

    /**
     * Compares the signing certificates of the archive and the installed app as sets, so order and
     * duplicates are ignored: {A} vs {A} gives true, {A, B} vs {A} gives false. An unparsable
     * archive, null arrays or an empty archive set give false.
     */
    @Suppress("DEPRECATION")
    private fun hasSameSigner(context: Context, apkFile: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures ?: return false
        val installedSigs = installed.signatures ?: return false
        return archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
    }

    /**
     * Runs off the main thread and needs context to be an Activity, because progress and error
     * updates are cast to one and posted with runOnUiThread. If external storage is not mounted,
     * it returns at once with no toast.
     */
    private fun downloadApk(
        context: Context, dialog: Dialog, downloadPath: String, version: String, autoUpdateView: CircleProgressView, forceStatus: Boolean
    ) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return
        }
        try {
            val updateUrl = URL(downloadPath)
            val updateConn = updateUrl.openConnection() as HttpURLConnection
            updateConn.connectTimeout = 5 * 1000
            updateConn.requestMethod = "GET"
            // Asking for an unencoded body keeps contentLength equal to the bytes actually read,
            // and the percentage below depends on that.
            updateConn.setRequestProperty("Accept-Encoding", "identity")
            autoUpdateView.maxProgress = 100
            if (updateConn.responseCode == HttpURLConnection.HTTP_OK) {
                val fis = updateConn.inputStream
                val apkDir = File(Constant.apkDir)
                if (!apkDir.exists()) {
                    apkDir.mkdirs()
                }
                // The name joins the app name and versionName, e.g. version 2.1 gives <app
                // name>_2.1.apk; FileOutputStream overwrites an existing file of that name.
                val apkFile = File(Constant.apkDir, context.getString(R.string.app_name) + "_" + version + ".apk")
                // The streams are closed however the copy ends.
                FileOutputStream(apkFile).use { fos ->
                    BufferedInputStream(fis).use { bis ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        var total = 0
                        while (bis.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                            total += len
                            // Multiplying as Long avoids Int overflow; e.g. 5,000,000 bytes of 10,000,000
                            // gives 500,000,000 / 10,000,000 = 50. Without a length there is no percentage.
                            if (updateConn.contentLength > 0) {
                                val count = (total.toLong() * 100 / updateConn.contentLength).toInt()
                                (context as Activity).runOnUiThread(Runnable { autoUpdateView.progress = count })
                            }
                        }
                    }
                }
                // Only a matching signer reaches Util.installApk; otherwise the file is deleted so
                // that it does not stay in the APK directory, and a failure toast is shown.
                if (hasSameSigner(context, apkFile)) {
                    Util.installApk(context, apkFile)
                } else {
                    apkFile.delete()
                    ToastUtil.showToastText(
                        "\u4e0b\u8f7d\u5b89\u88c5\u5305\u5931\u8d25"
                    )
                }
            } else {
                ToastUtil.showToastText(
                    "\u4e0b\u8f7d\u5b89\u88c5\u5305\u5931\u8d25"
                )
            }
            // A forced update leaves the dialog open after the download, whether or not it
            // succeeded; an optional one is dismissed here.
            if (!forceStatus) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showToastText(
                "\u4e0b\u8f7d\u5b89\u88c5\u5305\u5931\u8d25"
            )
            // back to the description, so the update can be started again
            (context as Activity).runOnUiThread {
                dialog.findViewById<View>(R.id.update_desc_ll).visibility = View.VISIBLE
                dialog.findViewById<View>(R.id.update_progress_rl).visibility = View.GONE
            }
        }
    }

    /**
     * Passes the current time as an extra argument to getUpdateConfig. With silentMode true,
     * nothing is shown unless an update applies. Otherwise the same toast appears for an empty
     * body, for no applicable update and for a request error. A body missing versionName,
     * versionCode, url or desc is only logged.
     */
    fun checkVersion(context: Context?, silentMode: Boolean) {
        try {
            val service = HttpManager.getOrCreateInstance()!!.getUpdateConfig(Constant.updateConfigPath, System.currentTimeMillis())
            service.compose(RxUtils.applySchedulers()).subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(responseBody: ResponseBody) {
                    try {
                        val result: String = responseBody.string()
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                val json = JSONObject(result)
                                val version = json.getString("versionName")
                                val newCode = json.getInt("versionCode")
                                val downloadPath = json.getString("url")
                                val desc = json.getString("desc")
                                // Without minUpdateOsVersion, the minimum SDK is 19; e.g. a value
                                // of 21 on an SDK 19 device hides the dialog even when a newer
                                // versionCode exists.
                                val minVersion = json.optInt("minUpdateOsVersion", 19)
                                var forceStatus = false
                                // Forced mode needs forceMaxVersion present, non-zero and at least
                                // the installed versionCode: installed 12 with 15 is forced,
                                // installed 16 is not. It is computed whether or not an update is
                                // offered.
                                if (json.has("forceMaxVersion")) {
                                    val forceMaxVersion = json.optInt("forceMaxVersion")
                                    if (forceMaxVersion != 0) {
                                        forceStatus = Util.getVersionCode(context!!) <= forceMaxVersion
                                    }
                                }
                                // context must be non-null here, or the !! throws. The dialog
                                // appears only when the installed versionCode is strictly lower
                                // than the config's and the device SDK meets the minimum.
                                if (Util.getVersionCode(context!!) < newCode && Build.VERSION.SDK_INT >= minVersion) {
                                    showUpdateDialog(context, desc, version, downloadPath, forceStatus)
                                } else {
                                    if (!silentMode) {
                                        ToastUtil.showToastText(
                                            "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c"
                                        )
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else {
                            if (!silentMode) {
                                ToastUtil.showToastText(
                                    "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c"
                                )
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(e: Throwable) {
                    if (!silentMode) {
                        ToastUtil.showToastText(
                            "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c"
                        )
                    }
                }

                override fun onComplete() {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Inflates the update layout and wires its buttons. In forced mode, the close icon is hidden
     * and setCancelable(false) blocks back-press cancel. On a permission grant, the description is
     * hidden, the progress area is shown and the download starts.
     */
    @SuppressLint("InflateParams")
    fun showUpdateDialog(context: Context?, desc: String?, version: String, downloadPath: String, forceStatus: Boolean) {
        val updateDialog: Dialog = Dialog(context!!, R.style.Translucent_NoTitle)
        val inflater = LayoutInflater.from(context)
        val dlgContent = inflater.inflate(R.layout.dialog_update, null)
        val updateDescLl: LinearLayout = dlgContent.findViewById(R.id.update_desc_ll)
        val updateProgressRl: RelativeLayout = dlgContent.findViewById(R.id.update_progress_rl)
        val versionDescTv: TextView = dlgContent.findViewById(R.id.version_desc_tv)
        val autoUpdateView: CircleProgressView = dlgContent.findViewById(R.id.circleProgressbar)
        val dialogCloseTv: ImageView = dlgContent.findViewById(R.id.dialog_close_tv)
        if (forceStatus) {
            dialogCloseTv.visibility = View.GONE
        }
        versionDescTv.text = desc
        dlgContent.findViewById<View>(R.id.start_update_btn).setOnClickListener {
            // Download starts only from a BaseActivity, since it needs lifecycleScope and the
            // permission helper that the activity hands its permission results to.
            if (context is BaseActivity) {
                context
                        .requestPermissions(
                                Array<String>(1) {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                object : PermissionsListener {
                                    override fun onGranted() {
                                        updateDescLl.visibility = View.INVISIBLE
                                        updateProgressRl.visibility = View.VISIBLE
                                        // Dispatchers.IO keeps the blocking HTTP read off the main
                                        // thread, and lifecycleScope ties the coroutine to the
                                        // activity's lifecycle.
                                        context.lifecycleScope.launch(Dispatchers.IO) {
                                            downloadApk(context, updateDialog, downloadPath, version, autoUpdateView, forceStatus)
                                        }
                                    }

                                    override fun onDenied(deniedPermissions: List<String?>?, alwaysDenied: Boolean) {

                                    }

                                })
            }
        }
        dialogCloseTv.setOnClickListener { updateDialog.dismiss() }
        updateDialog.setContentView(dlgContent)
        updateDialog.setCancelable(!forceStatus)
        updateDialog.show()
    }
}
