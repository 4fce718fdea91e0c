/*
 * Collects identifiers about the app and device: the distribution channel written into the APK, a
 * JSON string holding the MAC address and a device id, and a string from the manifest meta-data.
 * The methods keep no state. getDeviceInfo calls hasPermission to decide whether the telephony id
 * may be read. logTestInfo only logs the result of getDeviceInfo.
 */
package com.caldanex.scanner.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.meituan.android.walle.WalleChannelReader
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import timber.log.Timber

object UmengUtil {

    /**
     * 读取友盟渠道号
     *
     * @param context Context
     * @return String?
     */
    @JvmStatic
    fun getChannel(context: Context): String? {
        // Reads the channel that Walle stored in the APK; when Util.isNullOrEmpty reports it
        // missing, the fixed value "official" is used, so builds without a channel still get one.
        var channel: String? = WalleChannelReader.getChannel(context.applicationContext)
        if (Util.isNullOrEmpty(channel)) {
            channel = "official"
        }
        Timber.i("channel:$channel")
        return channel
    }

    //判断权限是否存在
    fun hasPermission(context: Context, permission: String?): Boolean {
        // From Android 6.0 (M) dangerous permissions are granted at runtime, so the current grant
        // is checked; earlier versions grant at install time, so the package manager's record for
        // this package decides. In both branches a null permission throws at the !!.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //有权限
            return if (ContextCompat.checkSelfPermission(context, permission!!) == PackageManager.PERMISSION_GRANTED) {
                true
            } else false
        } else {
            val packageManager = context.packageManager
            //有权限
            return if (packageManager.checkPermission(permission!!, context.packageName) == PackageManager.PERMISSION_GRANTED) {
                true
            } else false
        }
    }

    /**
     * device_id falls back in order: the telephony id (read only if READ_PHONE_STATE is granted),
     * then the MAC, then ANDROID_ID; e.g. with the permission denied and a MAC line read,
     * device_id equals the MAC. Any exception makes the method return null.
     */
    fun getDeviceInfo(context: Context): String? {
        try {
            val json = JSONObject()
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var device_id: String? = null
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                device_id = tm.deviceId
            }
            var mac: String? = null
            // wlan0 is tried first and eth0 only when that file is absent; if both are absent, the
            // FileNotFoundException reaches the outer catch and null is returned.
            val fstr: FileReader = try {
                FileReader("/sys/class/net/wlan0/address")
            } catch (e: FileNotFoundException) {
                FileReader("/sys/class/net/eth0/address")
            }
            var str: String? = null
            var br: BufferedReader? = null
            try {
                br = BufferedReader(fstr, 1024)
                str = br.readLine()
            } catch (e: IOException) {
            } finally {
                try {
                    fstr.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    br?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            mac = str
            json.put("mac", mac)
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
            json.put("device_id", device_id)
            return json.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun logTestInfo(context: Context) {
        Timber.i("umengTestInfo:" + getDeviceInfo(context))
    }

    /**
     * Returns the "TREDIAN_KEY" string from the app's manifest meta-data, or null when the context
     * is null, the package is not found, no bundle exists, or the key is absent or not a string.
     */
    fun getMetaDataKey(cxt: Context?): String? {
        var key: String? = null
        if (cxt == null) {
            return null
        }
        try {
            val ai = cxt.packageManager.getApplicationInfo(cxt.packageName, PackageManager.GET_META_DATA)
            var bundle: Bundle? = null
            if (ai != null) {
                bundle = ai.metaData
            }
            if (bundle != null) {
                key = bundle.getString("TREDIAN_KEY")
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return key
    }

}
